/*
 * Serves a payment protocol over HTTP in which the provider either checks an account or posts a
 * payment, and both sides sign their messages with MD5withRSA over cp1251 bytes. processRequest
 * drives each call: parseRequest reads the query parameters, rebuilds the exact string the
 * provider signed and verifies it against the system's public key, then the check or pay branch
 * fills an MPSResponse. processError maps MPSException codes to the protocol's answer codes and
 * texts. getResponse renders the response as a key=value string, signs it with the key given to
 * the constructor and returns its bytes. getPaymentListFromFile separately parses a tab-separated
 * reconciliation file into paid payments.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.xerces.impl.dv.util.HexBin;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public final class ElecsnetPaymentManager extends MPSPaymentManager
{
    /**
     * Charset for the bytes verified in parseRequest and for the bytes signed and returned by
     * getResponse; getEncoding reports it too, so changing it changes what both signatures cover.
     */
    private static final String encoding = "cp1251";
    /**
     * Signs every answer in getResponse; the no-argument constructor leaves it null, and
     * getResponse then logs an error before it tries to sign.
     */
    private final PrivateKey privateKey;
    
    public ElecsnetPaymentManager(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }
    
    public ElecsnetPaymentManager()
    {
        this.privateKey = null;
    }

    /**
     * Numeric codes written as ans_code in the reply: 0 accepts, the others are set through
     * processError or directly in processRequest.
     */
    private class AnswerCode {
        private static final int ACCEPT_PAYMENT     = 0;

        private static final int ERROR_AUTH_CODE    = 1;
        private static final int ERROR_DATE         = 2;
        private static final int ERROR_HASH         = 3;
        private static final int ERROR_SERVICE_ADMIN  = 26;

        private static final int ERROR_SERVICE_TECHN = 45;
        private static final int ERROR_CLIENT_NOT_FOUND = 41;
        private static final int ERROR_CARD_NUMBER = 42;
        private static final int ERROR_ACCOUNT_NUMBER = 43;
        // Отсутствующий телефонный номер
        private static final int ERROR_PHONE_NUMBER = 46;
        private static final int ERROR_CONTRACT_NUMBER = 48;
        // система не в состоянии обработать запрос из-за технической ошибки.
        private static final int ERROR_SYSTEM = 49;
        private static final int ERROR_OTHER_ER = 60;
        private static final int ERROR_OTHER_GM = 62;
    }

    @Override
    protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest)
    {
        MPSResponse response = new MPSResponse();
        response.result = AnswerCode.ACCEPT_PAYMENT;

        try
        {
            // Requests are handled only when the system entry exists and its mode flag is on;
            // otherwise the reply is the technical-unavailability answer, code 45.
            if (system !=null && system.mode == true)
            {
                // Parsing also verifies the signature, so checkValid and the action branches only
                // see requests whose signed fields matched.
                MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
                checkValid(system, request, con);

                response.action = request.action;
                switch (request.action)
                {
                    case ACTION_CHECK: // проверка счета
                    {
                        Contract contract = actionCheck(request);
                        response.message = "Платеж разрешен";
                        response.contract = contract;
                    }
                    break;

                    case ACTION_PAY: // добавление платежа
                    {
                        // Guards against duplicates: a payment already stored under this
                        // transaction id and time is not added again, and both status cases answer
                        // 1 with different messages.
                        MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, request.time);

                        //существует с другим статусом
                        if (payment != null && payment.getStatus() != PAYMENT_PAYED)
                        {
                            response.result = 1;
                            response.message = "Платеж в базе есть, но был отменен";
                            response.localTime = new Date();
                            break;
                        }
                        //существует
                        if (payment != null && payment.getStatus() == PAYMENT_PAYED)
                        {
                            response.result = 1;
                            response.message = "Платеж в базе есть";
                            response.localTime = new Date();
                            break;
                        }

                        // The contract lookup and the time check run before addPayment, so if
                        // either throws, processError maps the exception and nothing is stored.
                        Contract contract = actionCheck(request);
                        checkTime(request);

                        payment =
                            addPayment(con, mid, mpsId, system, contract.getId(), request.time, request.summ, request.sessionId, request.rawNumber, request.type, system.title);

                        // The acceptance text ends with the contract description returned by
                        // getComment.
                        response.message = new StringBuilder("Платеж принят на: ")
                            .append(getComment(conf, con, contract))
                            .toString();
                    }

                    break;
                }
            }
            // сервис недоступен
            else
            {
                response.result = AnswerCode.ERROR_SERVICE_TECHN;
                response.message = "Сервис временно недоступен по техническим причинам";
                log.error("Протокол выключен или null");
            }
        }
        catch (MPSException ex)
        {
            processError(ex, response);
        }
        catch (Exception e)
        {
            // Any unexpected exception is answered as a system error, code 49, while the details
            // go only to the log.
            processError(new MPSException(ERROR_MPS_SERVER), response);
            log.error(e.getMessage(), e);
        }

        // Every path, error answers included, ends here, so failures are rendered and signed the
        // same way as successes.
        return getResponse(con, system,  response);
    }

    @Override
    protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request)
            throws MPSException
    {
        MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);

        // type 1 selects an account check and type 2 a payment; any other value leaves the action
        // as MPSRequest set it.
        String actionString = request.getParameter("type");
        if ("1".equals(actionString))
            req.action = ACTION_CHECK;
        else if ("2".equals(actionString))
            req.action = ACTION_PAY;

        StringBuilder sb = new StringBuilder();

        try
        {
            // reqid must be a whole number; going through BigInteger normalises it, so 00123 is
            // stored and signed as 123.
            BigInteger reqid = new BigInteger(request.getParameter("reqid"));
            req.rawNumber = reqid.toString();
            req.number = req.rawNumber;

            switch (req.action)
            {
                // Signed text for a check holds only type and reqid, in this order.
                case ACTION_CHECK: // проверка счета
                    sb.append("type=")
                        .append(req.action)
                        .append("&reqid=")
                        .append(reqid);
                    break;

                case ACTION_PAY: // добавление платежа
                    String authCodeString = request.getParameter("auth_code");
                    req.transId = parseBigInteger(authCodeString);
                    req.sessionId = authCodeString;

                    // Only currency code 810 is accepted; any other value becomes the same
                    // data-format error as an unparsable field.
                    int currency = Integer.parseInt(request.getParameter("currency"));
                    if (currency != 810)
                        throw  new NumberFormatException();

                    BigDecimal amount = new BigDecimal(request.getParameter("amount"));

                    // amount arrives in hundredths, so 1505 becomes 15.05; dividing by 100 always
                    // terminates, so no rounding mode is needed.
                    req.summ = amount.divide(new BigDecimal(100));

                    String dateString = request.getParameter("date");
                    req.time = TimeUtils.parseDate(dateString, "yyyyMMddHHmmss");

                    // The payment's signed text lists the fields in a fixed order, using the
                    // normalised reqid and the raw auth_code and date text, such as
                    // type=…&reqid=123&currency=810&auth_code=…&amount=1505&date=…; any change to
                    // the order or formatting breaks verification.
                    sb.append("type=").append(req.action)
                        .append("&reqid=").append(reqid)
                        .append("&currency=").append(currency)
                        .append("&auth_code=").append(authCodeString)
                        .append("&amount=").append(amount)
                        .append("&date=").append(dateString);
                    break;

            } // end switch
        }
        catch (NumberFormatException ex)
        {
            // Malformed numbers, including a rejected currency, become ERROR_MPS_DATA, which
            // processError answers with code 49 and this message.
            log.error(ex.getMessage(), ex);
            throw  new MPSException(ERROR_MPS_DATA, "Неверный формат данных");
        }

        String signature = request.getParameter("signature");

        // checkHash
        try {
            // The provider's hex signature is checked over the cp1251 bytes of the rebuilt text
            // with the system's public key; a mismatch or any crypto failure is reported as a hash
            // error, answer code 3.
            Signature sign = Signature.getInstance("MD5withRSA");
            sign.initVerify(system.publicKey);
            sign.update(sb.toString().getBytes(encoding));
            byte[] b = HexBin.decode(signature);

            if (!sign.verify(b))
                throw new MPSException(ERROR_MPS_HASH);

        } catch (GeneralSecurityException e)
        {
            log.error(e.getMessage(), e);
            throw  new MPSException(ERROR_MPS_HASH);
        }
        catch (UnsupportedEncodingException e)
        {
            log.error(e.getMessage(), e);
            throw new MPSException(ERROR_MPS_HASH);
        }

        return req;
    }
    
    @Override
    protected void processError(MPSException ex, MPSResponse response)
    {
        // Translates internal error codes into answer codes; ERROR_MPS_DATA keeps the exception's
        // own text, and codes not listed leave the response as it was.
        switch (ex.error)
        {
            // system error
            case ERROR_MPS_SERVER:
                response.result = AnswerCode.ERROR_SYSTEM;
                response.message = "Системная ошибка";
                break;
            // договор не найден
            case ERROR_MPS_CONTRACT_NOTFOUND:
                response.result = AnswerCode.ERROR_ACCOUNT_NUMBER;
                response.message = "Договор не найден!";
                break;
            // ошибка сверки с учетной датой
            case ERROR_MPS_DATE:
                response.result = AnswerCode.ERROR_DATE;
                response.message = "учетная дата отличается более чем на 24 часа";
                break;
            // ошибка проверки подписи
            case ERROR_MPS_HASH:
                response.result = AnswerCode.ERROR_HASH;
                response.message = "ошибка проверки подписи";
                break;
            // ошибка запроса - некорректный
            case ERROR_MPS_DATA:
                response.result = AnswerCode.ERROR_SYSTEM;
                response.message = ex.message;
                break;
        }
    }

    /**
     * One reconciliation record per line, made of six tab-separated digit runs; MULTILINE anchors
     * ^ and $ at each line, and lines of any other shape are skipped.
     */
    protected static final Pattern patternLine = Pattern.compile("^(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d+)$",
            Pattern.MULTILINE);

    @Override
    protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file)
    {
        List <MPSPayment> result = new ArrayList<MPSPayment>();

        Matcher match = patternLine.matcher(file);
        while (match.find())
        {
            MPSPayment payment = new MPSPayment();

            // Only the first four columns are read: the transaction id, a yyyyMMddHHmmss time, the
            // account number (used as both number and raw number) and the amount in hundredths.
            payment.setTransId(match.group(1));
            payment.setTime(TimeUtils.parseDate(match.group(2), "yyyyMMddHHmmss"));
            payment.setNumber(match.group(3));
            payment.setRawNumber(match.group(3));

            BigDecimal summ = new BigDecimal(match.group(4));

            // Rounds to two decimals with HALF_UP, so 1505 gives 15.05; every matched record is
            // marked as paid.
            payment.setSumm(summ.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));

            payment.setStatus(PAYMENT_PAYED);

            result.add(payment);
        }

        return result;
    }

    @Override
    protected byte[] getResponse(Connection con, Conf.MPSSystem system,  MPSResponse response)
    {
        // The body is a URL-style string that starts with ans_code; the signature covers
        // everything built before it.
        String code = String.valueOf(response.result);
        Contract contract = response.contract;
        StringBuilder sb = new StringBuilder(150);
        sb.append("ans_code=").append(code).append('&');

        // The ansid block is added only to successful check answers, which are the only ones where
        // processRequest sets the contract read below.
        if (response.action == ACTION_CHECK && code.equals("0"))
        {
            StringBuilder ansidSB = new StringBuilder();
            // The system's responseAttributes decide which fields appear; each one is followed by
            // the [b] separator, in the order date, summ, fio, comment.
            ParameterMap map = system.responseAttributes;

            boolean date = map.getBoolean("date", false);
            String summ = map.get("summ", null);
            String fio = map.get("fio", null);
            String fioReg = map.get("fio_regexp", null);
            String comment = map.get("comment", null);

            if (date)
            {
                ansidSB.append(TimeUtils.format(new Date(), "yyyyMMdd")).append("[b]");
            }

            if (summ != null)
            {
                ansidSB.append(summ).append("[b]");
            }

            if (fio != null)
            {
                String fioRes = "";

                // fio selects its source: $comment or $title from the contract, or $pid=N for the
                // contract's string parameter with id N; any other value yields an empty name.
                if (fio.equals("$comment"))
                    fioRes = contract.getComment();
                else if (fio.equals("$title"))
                    fioRes = contract.getTitle();
                else
                {
                    Pattern pattern = Pattern.compile("(\\$pid)=(\\d+)");
                    Matcher m = pattern.matcher(fio);
                    if (m.find())
                    {
                        int pid = Integer.parseInt(m.group(2));
                        ContractParameterManager cpm = new ContractParameterManager(con);
                        fioRes = cpm.getStringParam(contract.getId(), pid);
                    }
                }

                if (fioReg !=null)
                {
                    // fio_regexp holds regex:::replacement pairs separated by ;;;, applied to the
                    // name in order, so x:::y;;;z:::w first replaces each x with y and then each z
                    // with w.
                    String[] pair = fioReg.split(";;;");
                    for(String p : pair )
                    {
                        String[] reg = p.split(":::");
                        fioRes = fioRes.replaceAll(reg[0], reg[1]);
                    }
                }

                ansidSB.append(fioRes).append("[b]");
            }

            if (comment != null)
                ansidSB.append(comment).append("[b]");

            // Escapes the whole block: hyphens become =, spaces become _ and newlines become [b],
            // so a name A B-C is sent as A_B=C.
            String ansid = ansidSB.toString()
                    .replaceAll("-", "=")
                    .replaceAll(" ", "_")
                    .replaceAll("\n", "[b]");

            sb.append("ansid=").append(ansid).append("&");
        }

        if (response.message != null)
        {
            sb.append("message=").append(response.message);
        }

        // res stays null when signing or encoding throws, so the caller then receives null instead
        // of a body.
        byte[] res = null;

        try {
            if (privateKey == null)
            {
                log.error("MPS: Server private key is null!");
            }
            Signature sign = java.security.Signature.getInstance("MD5withRSA");
            sign.initSign(privateKey);
            sign.update(sb.toString().getBytes(encoding));
            // The hex signature is appended as the last parameter, after the text it covers, and
            // the full string is encoded in cp1251.
            String hash = Utils.bytesToHexString(sign.sign());

            sb.append("&signature=").append(hash);

            res = sb.toString().getBytes(encoding);
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }

        return res;
    }
    
    @Override
    public String getEncoding()
    {
        return encoding;
    }
}
