/*
 * Implements one payment-gateway protocol for the billing server: it reads form parameters and a
 * path action (Check, Pay or Status), checks a SHA-1/Base64 signature, and answers with a signed
 * form-encoded body. processRequest drives the flow: it stores a shared parameter map on the
 * servlet request, parseRequest fills it, the action switch looks up or prepares payments, and
 * getResponse reads the same map back to echo SessionID and ClearingNumber. Both signatures hash
 * cp1251 bytes and end with the system secret. Any MPSException becomes a protocol answer code
 * through processError.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.Utils;

import java.util.Base64;

final class SfourAlternativePaymentManager extends MPSPaymentManager
{
    /**
     * Numeric answer codes written as the ErrorCode field of every reply; 0 means success, and the
     * date and amount errors use 300 and 301 rather than the 1 to 12 range.
     */
    private static final class ErrorCode
    {
        protected static final int ANSWER_SUCCESS                   = 0;
        protected static final int ANSWER_ERR_SESSION_EXIST         = 1;
        protected static final int ANSWER_ERR_SESSION_NOT_FOUND     = 2;
        protected static final int ANSWER_ERR_TERMINAL_NOT_REGISTERED   = 3;
        protected static final int ANSWER_ERR_CONTRAGENT_NOT_REGISTERED = 4;
        protected static final int ANSWER_ERR_TERMINAL_CONTRAGENT_ERROR = 5;
        protected static final int ANSWER_ERR_TERMINAL_BLOCKED      = 6;
        protected static final int ANSWER_ERR_OUT_OF_MONEY          = 7;
        protected static final int ANSWER_ERR_HASH                  = 8;
        protected static final int ANSWER_ERR_REQUEST               = 9;
        protected static final int ANSWER_ERR_SERVER                = 10;
        protected static final int ANSWER_ERR_GATE_UNACCESSABLE     = 11;
        protected static final int ANSWER_ERR_CONTRACT_NOT_FOUND    = 12;

        protected static final int ANSWER_ERR_DATE                  = 300;
        protected static final int ANSWER_ERR_AMOUNT_ERROR          = 301;
    }

    private static final Pattern patPlus = Pattern.compile("\\+");
    /**
     * URLEncoder writes spaces as '+', so replacing every '+' with %20 gives percent-encoding; a
     * literal plus is already %2B and is left alone, so "a b+c" becomes "a%20b%2Bc".
     */
    private String enc(String s) throws UnsupportedEncodingException
    {
        return patPlus.matcher(URLEncoder.encode(s, getEncoding())).replaceAll("%20");
    }

    /**
     * Same encoding as enc, but static with the charset written in, so the static main can use it
     * without an instance.
     */
    private static String enc2(String s) throws UnsupportedEncodingException
    {
        return patPlus.matcher(URLEncoder.encode(s, "cp1251")).replaceAll("%20");
    }

    @Override
    protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request) throws MPSException
    {
        try {
            // windows-1251 and cp1251 name the same Java charset, so parameters decode with the
            // charset the signatures are hashed in; this must run before the first getParameter
            // call to take effect.
            request.setCharacterEncoding("windows-1251");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);
        // pathInfo[3] holds the action word; with fewer than four segments or an unknown word,
        // req.action stays unset and the switch below rejects the request as a request error.
        String[] pathInfo = (String[]) request.getAttribute(REQUEST_ATTRIBUTE_PATH_INFO);
        if(pathInfo != null && pathInfo.length >= 4)
        {
            String actionString = pathInfo[3];
            if("Pay".equals(actionString))
                req.action = ACTION_PAY;
            else if("Check".equals(actionString))
                req.action = ACTION_CHECK;
            else if("Status".equals(actionString))
                req.action = ACTION_STATUS;
        }
        req.rawNumber = request.getParameter("AccountNumber");

        int type;
        // With the OSMP prefix option, an account like "3_12345" gives type 3 and number "12345";
        // the short-circuit ensures charAt(0) is read only when there are at least two characters
        // and the second is '_'. Otherwise AccountType supplies the type, defaulting to 0.
        if(system.osmpPrefix && req.rawNumber != null && req.rawNumber.length() > 1 && req.rawNumber.charAt(1) == '_' && Character.isDigit(type = req.rawNumber.charAt(0)))
        {
            req.type = Character.getNumericValue(type);
            req.number = req.rawNumber.substring(2);
        }else
        {
            req.number = req.rawNumber;
            req.type = Utils.parseInt(request.getParameter("AccountType"), 0);
        }

        String summString = request.getParameter("Amount");
        // The parsed amount is for business checks; the signature below uses the raw text
        // summString, so "10.00" and "10" sign differently.
        req.summ = Utils.parseBigDecimal(summString, BigDecimal.ZERO);
        req.sessionId = request.getParameter("SessionID");
        String machineMark = request.getParameter("MachineMark");
        String clearingNumber = request.getParameter("ClearingNumber");
        req.comment = request.getParameter("AccountComment"); //для cp1251
        String hashCode = request.getParameter("Hashcode");

        // The map was put on the request by processRequest before this call. The puts happen
        // before any validation, so even a rejected request echoes its SessionID and
        // ClearingNumber in the reply.
        HashMap<String, Object> parameters = (HashMap<String, Object>) request.getAttribute(REQUEST_ATTRIBUTE_PARAMETERS);
        parameters.put("sessionId", req.sessionId);
        parameters.put("machineMark", machineMark);
        parameters.put("clearingNumber", clearingNumber);

        req.time = new Date();

        try {
            StringBuilder sb = new StringBuilder(100);
            switch(req.action) {
                case ACTION_CHECK:
                    // Check signs SessionID, MachineMark, ClearingNumber, the raw account number
                    // (prefix included), the Amount text only if present, then the secret,
                    // concatenated with no separators.
                    if(req.number != null && req.number.length() > 0 && req.sessionId != null && machineMark != null
                            && clearingNumber != null && hashCode != null)
                    {
                        sb.append(req.sessionId); sb.append(machineMark);
                        sb.append(clearingNumber); sb.append(req.rawNumber);
                        if(summString != null) sb.append(summString);
                        sb.append(system.secret);
                    }else
                        throw new MPSException(ERROR_MPS_REQUEST);

                    break;
                case ACTION_PAY:
                    // Pay also requires an amount above zero unless extDontCheckSum is set, and
                    // signs the comment, when present, between the account number and the amount.
                    if(req.number != null && req.number.length() > 0 && req.summ != null && (system.extDontCheckSum || req.summ.compareTo(BigDecimal.ZERO) > 0)
                            && req.sessionId != null && machineMark != null && clearingNumber != null
                            && hashCode != null)
                    {
                        sb.append(req.sessionId); sb.append(machineMark);
                        sb.append(clearingNumber); sb.append(req.rawNumber);
                        if(req.comment != null) sb.append(req.comment);
                        sb.append(summString); sb.append(system.secret);
                    }else
                        throw new MPSException(ERROR_MPS_REQUEST);
                    break;
                case ACTION_STATUS:
                    // Status needs no account or amount and signs only the session, machine and
                    // clearing fields plus the secret.
                    if(req.sessionId != null && machineMark != null
                            && clearingNumber != null && hashCode != null)
                    {
                        sb.append(req.sessionId); sb.append(machineMark);
                        sb.append(clearingNumber); sb.append(system.secret);
                    }else
                        throw new MPSException(ERROR_MPS_REQUEST);
                    break;
                default:
                    throw new MPSException(ERROR_MPS_REQUEST);
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(sb.toString().getBytes(getEncoding()));
            byte hashb[] = digest.digest();
            // SHA-1 gives 20 bytes, so the Base64 text is 28 characters; the comparison ignores
            // case, so a signature differing only in letter case still matches.
            String hash = Base64.getEncoder().encodeToString(hashb);
            if(!hash.equalsIgnoreCase(hashCode))
                throw new MPSException(ERROR_MPS_HASH);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new MPSException(ERROR_MPS_SERVER);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MPSException(ERROR_MPS_SERVER);
        }

        return req;
    }

    @Override
    protected Contract actionCheck(MPSRequest request) throws MPSException {
        return super.actionCheck(request);
    }

    @Override
    protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException {
        super.checkValid(system, req, con);
    }

    @Override
    public String getEncoding()
    {
        return "cp1251";
    }

    @Override
    protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system,
            HttpServletRequest httpRequest)
    {
    	// One map is shared: the request side fills it through the servlet attribute, and
    	// MPSResponse reads it in getResponse.
    	HashMap<String, Object> parameters = new HashMap<String, Object>(8);
        MPSResponse response = new MPSResponse(parameters);
        // Starts as success; only an error branch or processError changes it, so a code
        // processError does not list leaves 0 in place.
        response.result = ErrorCode.ANSWER_SUCCESS;

        try {
        	httpRequest.setAttribute(REQUEST_ATTRIBUTE_PARAMETERS, parameters);
        	MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);

            if(system == null || !system.mode)
                throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");

            // Runs after the service-off check, so a disabled system answers with the server error
            // code before any validation.
            checkValid(system, request, con);

            response.action = request.action;

            switch(request.action)
            {
                case ACTION_CHECK:
                    Contract contract = actionCheck(request);

                    // A session that already has a payment makes Check fail with
                    // ANSWER_ERR_SESSION_EXIST, so one SessionID maps to at most one prepared
                    // payment.
                    MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.sessionId, new Date());
                    if(payment != null)
                        throw new MPSException(ERROR_MPS_PAY_EXIST, "Платеж по сессии уже проведен");

                    // The prepared payment keyed by sessionId is what a later Pay or Status
                    // request finds through getPaymentByTransId.
                    payment  = preparePayment(con, mid, mpsId, contract.getID(), request.time, request.summ,
                        request.sessionId, request.rawNumber, request.type);

                    response.message  = getComment(conf, con, contract);
                    break;

                case ACTION_PAY:
                	payment = getPaymentByTransId(con, mid, mpsId, request.sessionId, new Date());
                    // An unknown session is answered directly with code 2 rather than through an
                    // exception.
                    if(payment == null)
                    {
                        response.result = ErrorCode.ANSWER_ERR_SESSION_NOT_FOUND;
                        response.message = "Указана несуществующая сессия";
                    }else
                    {
                        contract = new ContractManager(con).getContractByID(payment.getCid());

                        // Only an unpaid payment is executed; a repeated Pay for a paid session
                        // skips execution and returns the same payment id with success.
                        if(payment.getStatus() == PAYMENT_NOT_PAYED)
                        {
                            if(contract == null)
                                throw new MPSException(ERROR_MPS_CONTRACT_NOTFOUND, "Договор не найден");

                            // Contract existence and the time check are enforced only before
                            // execution; their exceptions become ANSWER_ERR_CONTRACT_NOT_FOUND or
                            // ANSWER_ERR_DATE through processError.
                            checkTime(request);

                            payment = executePreparedPayment(con, mid, system, payment, system.title, request.summ);
                        }

                        response.id = payment.getId();
                        response.message = getComment(conf, con, contract);
                    }
                    break;
                case ACTION_STATUS:
                    payment = getPaymentByTransId(con, mid, mpsId, request.sessionId, new Date());
                    if(payment == null)
                    {
                        response.result = ErrorCode.ANSWER_ERR_SESSION_NOT_FOUND;
                        response.message = "Указана несуществующая сессия";
                    }else
                    {
                        contract = new ContractManager(con).getContractByID(payment.getCid());

                        // An unpaid payment reports ANSWER_ERR_SESSION_EXIST (1); a paid one keeps
                        // success, and both get the payment id.
                        if(payment.getStatus() == PAYMENT_NOT_PAYED)
                        {
                            response.result = ErrorCode.ANSWER_ERR_SESSION_EXIST;
                            response.message = "Сессия существует";
                        }

                        response.id = payment.getId();
                        response.message = "Платеж принят на: "+getComment(conf, con, contract);
                    }
                    break;
            }
        }catch(MPSException ex)
        {
            processError(ex, response);
        }catch(Exception e)
        {
            processError(new MPSException(ERROR_MPS_SERVER), response);
            e.printStackTrace();
        }

        // Reached on every path, including errors, so the client always gets a signed body.
        return getResponse(con, system, response);
    }

    @Override
    protected byte[] getResponse(Connection con, Conf.MPSSystem system,
            MPSResponse response)
    {
        StringBuilder sb = new StringBuilder(150);
        try {
            StringBuilder hashBase = new StringBuilder(100);
            // Each branch writes the same fields in the same order; the hash base gets the
            // unencoded values in that order, so for session "S1", result 0 and clearing "7" it
            // starts with "S107".
            if(response.action == ACTION_CHECK || response.action == ACTION_PAY_ON_CHECK) {
                String sessionId = (String) response.parameters.get("sessionId");
                String clearingNumber = (String) response.parameters.get("clearingNumber");
                if(sessionId != null)
                {
                   sb.append("SessionID=").append(enc(sessionId)).append('&');
                   hashBase.append(sessionId);
                }
                sb.append("ErrorCode=").append(response.result).append('&');
                hashBase.append(response.result);
                if(clearingNumber != null)
                {
                    sb.append("ClearingNumber=").append(enc(clearingNumber)).append('&');
                    hashBase.append(clearingNumber);
                }
            }else if(response.action == ACTION_PAY)
            {
                String sessionId = (String) response.parameters.get("sessionId");
                String clearingNumber = (String) response.parameters.get("clearingNumber");
                if(sessionId != null)
                {
                   sb.append("SessionID=").append(enc(sessionId)).append('&');
                   hashBase.append(sessionId);
                }
                sb.append("ErrorCode=").append(response.result).append('&');
                hashBase.append(response.result);
                if(clearingNumber != null)
                {
                    sb.append("ClearingNumber=").append(enc(clearingNumber)).append('&');
                    hashBase.append(clearingNumber);
                }
            }else if(response.action == ACTION_STATUS)
            {
                String sessionId = (String) response.parameters.get("sessionId");
                String clearingNumber = (String) response.parameters.get("clearingNumber");
                if(sessionId != null)
                {
                   sb.append("SessionID=").append(enc(sessionId)).append('&');
                   hashBase.append(sessionId);
                }
                sb.append("ErrorCode=").append(response.result).append('&');
                hashBase.append(response.result);
                if(clearingNumber != null)
                {
                    sb.append("ClearingNumber=").append(enc(clearingNumber)).append('&');
                    hashBase.append(clearingNumber);
                }
            }else
            {
                String sessionId = (String) response.parameters.get("sessionId");
                String clearingNumber = (String) response.parameters.get("clearingNumber");
                if(sessionId != null)
                {
                   sb.append("SessionID=").append(enc(sessionId)).append('&');
                   hashBase.append(sessionId);
                }
                sb.append("ErrorCode=").append(response.result).append('&');
                hashBase.append(response.result);
                if(clearingNumber != null)
                {
                    sb.append("ClearingNumber=").append(enc(clearingNumber)).append('&');
                    hashBase.append(clearingNumber);
                }
            }

            // The comment is sent and signed only with the extSfourComment option, on success, and
            // when a message exists; it comes just before the secret in the hash base.
            if(system.extSfourComment && response.result == ErrorCode.ANSWER_SUCCESS && response.message != null)
            {
                sb.append("AccountComment=").append(enc(response.message)).append('&');
                hashBase.append(response.message);
            }

            // The secret is hashed but never written to the body; the body ends with Hashcode,
            // e.g. SessionID=S1&ErrorCode=0&ClearingNumber=7&Hashcode=....
            hashBase.append(system.secret);

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(hashBase.toString().getBytes(getEncoding()));
            byte hashb[] = digest.digest();
            String hash = Base64.getEncoder().encodeToString(hashb);

            // The Base64 signature can contain '+', '/' and '=', so it is percent-encoded like the
            // other values.
            sb.append("Hashcode=").append(enc(hash));

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString().getBytes();
    }

    // maps internal error codes to the protocol's answer codes
    @Override
    protected void processError(MPSException ex, MPSResponse response)
    {
        // Codes not listed here leave result and message as they were. Server and request errors
        // get fixed messages, the service-off case shares ANSWER_ERR_SERVER, and the others pass
        // the exception's own message through.
        switch(ex.error)
        {
            case ERROR_MPS_SERVER:
                response.result = ErrorCode.ANSWER_ERR_SERVER;
                response.message = "Внутренняя ошибка сервера биллинга";
                break;
            case ERROR_MPS_REQUEST:
                response.result = ErrorCode.ANSWER_ERR_REQUEST;
                response.message = "Ошибка запроса";
                break;
            case ERROR_MPS_CONTRACT_NOTFOUND:
                response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
                response.message = ex.message;
                break;
            case ERROR_MPS_PAY_EXIST:
                response.result = ErrorCode.ANSWER_ERR_SESSION_EXIST;
                response.message = ex.message;
                break;
            case ERROR_MPS_DATE:
                response.result = ErrorCode.ANSWER_ERR_DATE;
                response.message = ex.message;
                break;
            case ERROR_MPS_SUMM_TOOSMALLORBIG:
                response.result = ErrorCode.ANSWER_ERR_AMOUNT_ERROR;
                response.message = "Неправильная сумма";
                break;
            case ERROR_MPS_ISOFF:
                response.result = ErrorCode.ANSWER_ERR_SERVER;
                response.message = ex.message;
                break;
            case ERROR_MPS_HASH:
                response.result = ErrorCode.ANSWER_ERR_HASH;
                response.message = ex.message;
                break;
            case ERROR_MPS_OUT_OF_MONEY:
                response.result = ErrorCode.ANSWER_ERR_OUT_OF_MONEY;
                response.message = ex.message;
                break;
        }
    }

    @Override
    protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system,
            String file) {
        // Returns null, so this protocol has no file-based payment list.
        return null;
    }

    /**
     * Manual client for trying the gateway: it builds a form body, signs a concatenated string,
     * posts it to the Check action, then prints the response headers and first body line.
     */
    public static void main(String[] args) throws MalformedURLException, IOException, NoSuchAlgorithmException
    {
        String secret = "TESTME";
        String acc = "pptest";
        String session = "177C5432FAE54521A3B4";

        String req = new StringBuilder("SessionID=").append(session)
            .append("&MachineMark=1&ClearingNumber=1&AccountNumber=").append(acc)
            .append("&AccountComment=x0000%20%5B%C8%E2%E0%ED%EE%E2%20%CF%E5%F2%F0%20%D1%E8%E4%EE%F0%EE%E2%E8%F7%5D&Amount=10.00").toString();

        // The string to sign is session, "1" for MachineMark, "1" for ClearingNumber, the account,
        // an amount text and the secret, mirroring the order parseRequest uses for Check.
        String hash = new StringBuilder(session).append("11")
                .append(acc).append("1643.40").append(secret).toString();

        // The signing string is percent-encoded before hashing, then hashed as cp1251 bytes and
        // Base64-encoded.
        hash = enc2(hash);

        System.out.println(hash);

        System.err.println(Utils.bytesToString(hash.getBytes("cp1251")));
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(hash.getBytes("cp1251"));
        byte hashb[] = digest.digest();
        hash = Base64.getEncoder().encodeToString(hashb);

        System.err.println(hash);

        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8080/bgbilling/mpsexecuter/70/5/Check").openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

        con.setDoOutput(true);
        con.setDoInput(true);

        PrintStream ps = new PrintStream(con.getOutputStream(), true);
        // The signature is percent-encoded again when appended, since Base64 may contain '+' and
        // '/'.
        ps.print(new StringBuilder(req).append("&Hashcode=").append(enc2(hash)).toString());
        ps.flush();

        if(con.getResponseCode() == 200)
        {
            String k = null;
            int n = 1;
            // Header index 0 of HttpURLConnection is the status line, which has no key, so the
            // loop starts at 1 and stops at the first null key.
            while((k = con.getHeaderFieldKey(n)) != null)
            {
                System.out.println(k+"="+con.getHeaderField(n++));
            }

            BufferedReader bis = new BufferedReader(new InputStreamReader(con.getInputStream()));

            System.out.println(bis.readLine());
        }
    }
}
