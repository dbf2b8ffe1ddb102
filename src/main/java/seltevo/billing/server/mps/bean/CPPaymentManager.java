/*
 * Implements one payment-system protocol on top of MPSPaymentManager. The HTTP parameters action,
 * number, type, amount, receipt and date are parsed into an MPSRequest and validated, then
 * dispatched to check, pay, status or cancel handling. The outcome is written as a small XML
 * response carrying a numeric code. processError translates internal MPSException codes into the
 * protocol's codes, and any other exception becomes the unknown-error code, so a response is built
 * even after a failure. Tab-separated registry text is also parsed into payment records.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

final class CPPaymentManager extends MPSPaymentManager {

    /**
     * The same format is used for the incoming date parameter, the outgoing date element and
     * registry dates.
     */
    private static final String TIMEPATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Result codes of the protocol, written into the code element. 0 is success, and the negative
     * values report search-type and extra-parameter errors.
     */
    private class ErrorCode {

        protected static final int ANSWER_ERR_TYPE = -2;
        protected static final int ANSWER_ERR_ADDITIONPARAM = -1;
        protected static final int ANSWER_SUCCESS = 0;
        protected static final int ANSWER_ERR_REQUEST = 1;
        protected static final int ANSWER_ERR_CONTRACT_NOT_FOUND = 2;
        protected static final int ANSWER_ERR_PAYMENT_AMOUNT = 3;
        protected static final int ANSWER_ERR_TRANSACTION_ID = 4;
        protected static final int ANSWER_ERR_DATE = 5;
        protected static final int ANSWER_ERR_PAYMENT = 6;
        protected static final int ANSWER_ERR_PAYMENT_CANCELED = 7;
        protected static final int ANSWER_ERR_PAYMENT_DONT_KNOWN = 8;
        protected static final int ANSWER_ERR_PAYMENT_CANT_CANCEL = 9;
        protected static final int ANSWER_ERR_UNKNOWN = 10;
    }

    @Override
    protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system,
            HttpServletRequest httpRequest) {
        MPSResponse response = new MPSResponse();
        // The result starts as success; only processError and the status and cancel branches
        // change it.
        response.result = ErrorCode.ANSWER_SUCCESS;
        try {
            // A missing or disabled system configuration rejects every action before parsing, and
            // processError maps this to code 10.
            if (system == null || !system.mode) {
                throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");
            }

            MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
            checkValid(system, request, con);
            // The action is copied only after validation passes, so a rejected request leaves the
            // response action at its initial value.
            response.action = request.action;
            response.transId = request.transId;
            switch (request.action) {
                // check
                case ACTION_CHECK:
                    Contract contract = actionCheck(request);
                    response.message = getComment(conf, con, contract);
                    break;

                // payment
                case ACTION_PAY:
                case ACTION_PAY_ON_CHECK:

                    // A payment whose transaction id is already stored is answered from the stored
                    // record, and addPayment is not called again for it.
                    MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, request.time);
                    if (payment == null) {
                        contract = actionCheck(request);
                        // checkTime runs only for new payments, after the contract has been found.
                        checkTime(request);
                        payment = addPayment(con, mid, mpsId, system, contract.getId(),
                                request.time, request.summ, request.transId, request.rawNumber, request.type);
                        response.message = "Платеж принят на: " + getComment(conf, con, contract);
                    } else {
                        Contract pcontract = (new ContractManager(con)).getContractById(payment.getCid());
                        // When the stored payment's contract no longer exists, the message stays
                        // null and no message element is sent.
                        if (pcontract != null) {
                            response.message = "Платеж принят на: " + getComment(conf, con, pcontract);
                        }
                    }
                    response.id = payment.getId();
                    response.localTime = payment.getLocalTime();
                    break;
                // status
                case ACTION_STATUS:
                    // The first lookup uses the current date and the second uses the first day of
                    // the previous month. For example, on the 15th of a month the second lookup
                    // passes the 1st of the month before.
                    Calendar now = new GregorianCalendar();
                    payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());
                    if (payment == null) {
                        now.set(Calendar.DAY_OF_MONTH, 1);
                        now.add(Calendar.MONTH, -1);
                        payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());
                    }

                    if (payment == null) {
                        response.result = ErrorCode.ANSWER_ERR_PAYMENT;
                        response.message = "Платеж не найден";
                    } else {
                        // Any status other than paid is reported as canceled with code 7, still
                        // with authcode and date.
                        if (payment.getStatus() != PAYMENT_PAYED) {
                            response.result = ErrorCode.ANSWER_ERR_PAYMENT_CANCELED;
                            response.message = "Платеж был отменен";
                        } else {
                            response.message = "Платеж был выполнен";
                        }
                        response.id = payment.getId();
                        response.localTime = payment.getLocalTime();
                    }
                    break;
                // cancel
                case ACTION_CANCEL:
                    now = new GregorianCalendar();
                    payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());
                    if (payment == null) {
                        response.result = ErrorCode.ANSWER_ERR_PAYMENT_CANT_CANCEL;
                        response.message = "Платеж не найден";
                    } else {
                        // A paid payment can be canceled only within 10 minutes of its local time.
                        // A payment made at 12:00 and canceled at 12:05 gives 11:55, which is not
                        // after 12:00, so it is canceled. At 12:11 the bound is 12:01, which is
                        // after 12:00, so the cancel is refused. A payment that is not paid goes
                        // to cancelPayment at any age.
                        now.add(Calendar.MINUTE, -10);
                        if (payment.getStatus() == PAYMENT_PAYED && now.after(payment.getLocalTime())) {
                            response.result = ErrorCode.ANSWER_ERR_PAYMENT_CANT_CANCEL;
                            response.message = "Извините. Время для отмены платежа вышло";
                        } else {
                            cancelPayment(con, mid, mpsId, system, payment);
                            response.id = payment.getId();
                            response.localTime = payment.getLocalTime();
                            response.message = "Платеж отменен";
                        }
                    }
                    break;
            }
        } catch (MPSException ex) {
            processError(ex, response);
        } catch (Exception e) {
            // Any other exception is reported as an internal error with code 10, and its stack
            // trace is printed.
            processError(new MPSException(ERROR_MPS_SERVER), response);
            e.printStackTrace();
        }
        return getResponse(con, system, response);
    }

    @Override
    protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response) {
        Document doc = documentBuilder.newDocument();
        Element rootNode = doc.createElement("response");
        doc.appendChild(rootNode);

        Element el = doc.createElement("code");
        rootNode.appendChild(el);
        el.setTextContent(String.valueOf(response.result));

        // authcode and date are written only for pay, status and cancel answers whose code is 0 or
        // 7. Check answers carry only the code and an optional message.
        if (response.action > 0 && response.action != ACTION_CHECK
                && response.action != ACTION_PAY_ON_CHECK) {
            if (response.result == ErrorCode.ANSWER_SUCCESS || response.result == ErrorCode.ANSWER_ERR_PAYMENT_CANCELED) {
                el = doc.createElement("authcode");
                rootNode.appendChild(el);
                el.setTextContent(String.valueOf(response.id));

                el = doc.createElement("date");
                rootNode.appendChild(el);
                el.setTextContent(TimeUtils.format(response.localTime, TIMEPATTERN));
            }
        }

        if (response.message != null) {
            el = doc.createElement("message");
            rootNode.appendChild(el);
            el.setTextContent(response.message);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(150);
        XMLUtils.serialize(doc.getDocumentElement(), new StreamResult(out), getEncoding(), false);
        return out.toByteArray();
    }
    /**
     * Accepts only digits and dots, in any count and including the empty string. For example,
     * 100.50 passes, while 1,5 and -5 fail. The pattern is applied to payment requests only.
     */
    private static final Pattern summPattern = Pattern.compile("[0-9\\.]*");

    @Override
    protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request)
            throws MPSException {

        MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);
        String actionString = request.getParameter("action");
        // A missing or unknown action name leaves the action as the MPSRequest constructor set it.
        if ("check".equals(actionString)) {
            req.action = ACTION_CHECK;
        } else if ("payment".equals(actionString)) {
            req.action = ACTION_PAY;
        } else if ("status".equals(actionString)) {
            req.action = ACTION_STATUS;
        } else if ("cancel".equals(actionString)) {
            req.action = ACTION_CANCEL;
        }
        String summString = request.getParameter("amount");

        req.number = request.getParameter("number");
        req.rawNumber = req.number;
        // type defaults to -1; checkValid accepts that only when the system has at most one search
        // type.
        req.type = Utils.parseInt(request.getParameter("type"), -1);
        // ZERO is passed as the fallback for a missing or unparsable amount.
        req.summ = Utils.parseBigDecimal(summString, BigDecimal.ZERO);
        req.transId = parseBigInteger(request.getParameter("receipt"));
        req.time = TimeUtils.parseDate(request.getParameter("date"), TIMEPATTERN);

        switch (req.action) {
            // payment
            case ACTION_PAY:
                // A missing amount fails here for payments only; for check requests it is left to
                // the sum rule in checkValid.
                if (summString == null || !summPattern.matcher(summString).matches()) {
                    throw new MPSException(ERROR_MPS_SUMM_TOOSMALLORBIG,
                            "Ошибка суммы платежа");
                }
                break;
        }

        return req;
    }

    @Override
    protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException {

        // Each action checks its own fields first, then the base class checks run. Status and
        // cancel need only a positive receipt.
        switch (req.action) {
            // check
            case ACTION_CHECK:
                if (req.number == null || req.number.length() <= 0) {
                    throw new MPSException(ERROR_MPS_REQUEST);
                } else if ((req.type < 0 && system.searchTypes.length > 1) || req.type >= system.searchTypes.length) {
                    throw new MPSException(ERROR_MPS_TYPE,
                            "Неправильный тип поиска");
                } else if (req.summ == null || !(system.extDontCheckSum || req.summ.compareTo(BigDecimal.ZERO) > 0)) {
                    throw new MPSException(ERROR_MPS_SUMM_TOOSMALLORBIG,
                            "Ошибка суммы платежа");
                }
                break;

            // payment
            case ACTION_PAY:
                // The receipt must be above zero; 0 or a negative value is rejected like a missing
                // one.
                if (req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0) {
                    throw new MPSException(ERROR_MPS_TRANSACTION_ID_FIELD,
                            "Некорретное/недопустимое значение номера платежа (ID транзакции)");
                } else if (req.time == null) {
                    throw new MPSException(ERROR_MPS_DATE_FIELD);
                } else if (req.number == null || req.number.length() <= 0) {
                    throw new MPSException(ERROR_MPS_REQUEST);
                } else if ((req.type < 0 && system.searchTypes.length > 1) || req.type >= system.searchTypes.length) {
                    throw new MPSException(ERROR_MPS_TYPE,
                            "Неправильный тип поиска");
                } else if (req.summ == null || !(system.extDontCheckSum || req.summ.compareTo(BigDecimal.ZERO) > 0)) {
                    throw new MPSException(ERROR_MPS_SUMM_TOOSMALLORBIG,
                            "Ошибка суммы платежа");
                }
                break;

            // status, cancel
            case ACTION_STATUS:
            case ACTION_CANCEL:
                if (req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0) {
                    throw new MPSException(ERROR_MPS_TRANSACTION_ID_FIELD,
                            "Некорретное/недопустимое значение номера платежа (ID транзакции)");
                }
                break;
        }
        super.checkValid(system, req, con);

    }

    @Override
    protected void processError(MPSException ex, MPSResponse response) {
        // Maps internal error codes to protocol codes; any code not listed leaves result and
        // message as they were.
        switch (ex.error) {
            // internal error
            case ERROR_MPS_SERVER:
                response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
                response.message = "Внутренняя ошибка сервера биллинга";
                break;
            case ERROR_MPS_REQUEST:
                //Параметр Number не проставлен
                response.result = ErrorCode.ANSWER_ERR_REQUEST;
                response.message = "Ошибка запроса";
                break;
            case ERROR_MPS_CONTRACT_NOTFOUND:
                response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
                response.message = ex.message;
                break;
            // An existing payment, a disabled service and an internal error all share code 10.
            case ERROR_MPS_PAY_EXIST:
                response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
                response.message = ex.message;
                break;
            case ERROR_MPS_PAY_NOTEXIST:
                response.result = ErrorCode.ANSWER_ERR_PAYMENT;
                response.message = "Платежа не существует";
                break;
            case ERROR_MPS_DATE:
                response.result = ErrorCode.ANSWER_ERR_DATE;
                response.message = ex.message;
                break;
            // invalid sum
            case ERROR_MPS_SUMM_TOOSMALLORBIG:
                response.result = ErrorCode.ANSWER_ERR_PAYMENT_AMOUNT;
                response.message = "Неправильная сумма";
                break;
            // service not available
            case ERROR_MPS_ISOFF:
                response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
                response.message = ex.message;
                break;
            // invalid search type
            case ERROR_MPS_TYPE:
                response.result = ErrorCode.ANSWER_ERR_TYPE;
                response.message = ex.message;
                break;
            // invalid transaction id
            case ERROR_MPS_TRANSACTION_ID_FIELD:
                response.result = ErrorCode.ANSWER_ERR_TRANSACTION_ID;
                response.message = ex.message;
                break;
            // invalid payment time
            case ERROR_MPS_DATE_FIELD:
                response.result = ErrorCode.ANSWER_ERR_DATE;
                response.message = ex.message;
                break;
            case ERROR_MPS_OUT_OF_MONEY:
                // The out-of-money case uses code 11, which has no ErrorCode constant.
                response.result = 11;
                response.message = ex.message;
                break;
        }
    }
    /**
     * Matches one registry line of five tab-separated fields: number, a digit field, date-time
     * text, an amount such as 150.00 and the transaction id. MULTILINE lets ^ and $ match at every
     * line.
     */
    protected static final Pattern patPayment = Pattern.compile(
            "^(.+)\\t(\\d+)\\t([\\d+: -T]+)\\t(\\d+\\.*\\d*)\\t(\\d+)$", Pattern.MULTILINE);

    @Override
    protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file) {
        List<MPSPayment> result = new ArrayList<MPSPayment>();

        Matcher match = patPayment.matcher(file);
        // Lines that don't match are skipped without error.
        while (match.find()) {
            MPSPayment payment = new MPSPayment();
            payment.setNumber(match.group(1));
            payment.setRawNumber(payment.getNumber());
            // Each parsed payment is marked paid; the defaults passed for the amount and the
            // transaction id are zero and 0.
            payment.setTime(TimeUtils.parseDate(match.group(3), TIMEPATTERN));
            payment.setSumm(Utils.parseBigDecimal(match.group(4), BigDecimal.ZERO));
            payment.setTransId(Utils.parseLong(match.group(5), 0));
            payment.setStatus(PAYMENT_PAYED);
            result.add(payment);
        }
        return result;
    }
}
