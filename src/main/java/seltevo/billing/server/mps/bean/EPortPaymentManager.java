/*
 * Serves one HTTP callback protocol for a payment system: parseRequest turns the query parameters
 * into an MPSRequest and checks an MD5withRSA signature over them, processRequest runs a check,
 * payment, status or revoke action against stored payments and contracts, and getResponse builds a
 * signed reply. Every path through processRequest ends in getResponse, so errors are also answered
 * with a signed body. Failures travel as MPSException and are turned into numeric result codes by
 * processError, which result() then maps to the two-character codes sent back. Both signatures are
 * computed over name=value pairs sorted by parameter name and joined with '&'.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.xerces.impl.dv.util.HexBin;

import ru.seltevo.common.Utils;

/**
 * Relies on members inherited from MPSPaymentManager (log, the ACTION_*, ERROR_MPS_* and PAYMENT_*
 * constants, payment lookup and storage), adding only the request and reply format for this
 * system.
 */
final class EPortPaymentManager extends MPSPaymentManager
{
	/** приватный ключ, ключ сервера */
	private final PrivateKey privateKey; 

	/**
	 * Pairs each reply code sent on the wire with an int kept in MPSResponse.result; result()
	 * converts the int back, so a new code needs both constants and a case there.
	 */
	private class ErrorCode
	{	
		// Ошибки запроса
		private static final String ANSWER_ERR_REQUEST     = "E1"; 
		/**
		 * Codes starting with E (ints 11 to 14) describe request, server and signature problems.
		 */
		private static final int ANSWER_ERR_REQUEST_INT    = 11;
		
		private static final String ANSWER_ERR_REQUEST_2   = "E2";
		private static final int ANSWER_ERR_REQUEST_2_INT  = 12;
		
		private static final String ANSWER_ERR_SIGN        = "E3";
		private static final int ANSWER_ERR_SIGN_INT       = 13;
		
		private static final String ANSWER_ERR_OPERATION     = "E4";
		private static final int ANSWER_ERR_OPERATION_INT     = 14;
		
		// Успешная обработка запроса
		private static final String ANSWER_SUCESS          = "S1";
		/**
		 * Results 0 and 1 are the only ones for which getResponse leaves out the "reason"
		 * parameter.
		 */
		private static final int ANSWER_SUCESS_INT          = 0;
		
		private static final String ANSWER_CANCEL_SUCESS   = "S2";
		private static final int ANSWER_CANCEL_SUCESS_INT   = 1;

		// Классические ошибки
		private static final String ANSWER_ERR_SUMM_TO_SMALL    = "F1";
		/**
		 * Codes starting with F (ints 21 to 28) describe business refusals.
		 */
		private static final int ANSWER_ERR_SUMM_TO_SMALL_INT    = 21;

		private static final String ANSWER_ERR_SUMM_TO_BIG       = "F2";
		private static final int ANSWER_ERR_SUMM_TO_BIG_INT      = 22;

		private static final String ANSWER_ERR_CONTRACT_NOT_FOUND = "F3";
		private static final int ANSWER_ERR_CONTRACT_NOT_FOUND_INT = 23;
		
		private static final String ANSWER_ERR_CONTRACT_BLOCKED = "F4";
		private static final int ANSWER_ERR_CONTRACT_BLOCKED_INT = 24;

		/**
		 * Sent when a payment arrives with a transaction id that is already stored as paid.
		 */
		private static final String ANSWER_ERR_ALREADY_PAYMENT     = "F5";
		private static final int ANSWER_ERR_ALREADY_PAYMENT_INT     = 25;

		private static final String ANSWER_ERR_PAYMENT_NOT_FOUND     = "F6";
		private static final int ANSWER_ERR_PAYMENT_NOT_FOUND_INT     = 26;
		
		private static final String ANSWER_ERR_ALREADY_CANCELED     = "F7";
		private static final int ANSWER_ERR_ALREADY_CANCELED_INT     = 27;
		
		private static final String ANSWER_ERR_CANT_CANCEL     = "F8";
		private static final int ANSWER_ERR_CANT_CANCEL_INT     = 28; /* платежная система пытается отменить платеж позже 10 минут после его проведения */
	}
	
	/** приватный ключ, ключ сервера */
	public EPortPaymentManager(PrivateKey privateKey) 
	{
		// The key is used only by getResponse to sign replies.
		super();
		this.privateKey = privateKey;
	}	

	/**
	 * With this constructor getResponse finds no key; it logs an error and still attempts to sign.
	 */
	public EPortPaymentManager() 
	{
		super();
		privateKey = null;
	}

	/**
	 * Used by enc to rewrite what URLEncoder produces.
	 */
	private static final Pattern patPlus = Pattern.compile("\\+");
	private static final Pattern patStar = Pattern.compile("\\*");

	
	/** URL-кодирование значения параметра (пробел как %20, звездочка как %2A) */
	private static String enc(String s) throws UnsupportedEncodingException
	{
		// URLEncoder writes a space as '+' and leaves '*' as is; both are rewritten here. Example:
		// "a b*c" becomes "a+b*c" and then "a%20b%2Ac". A literal '+' is already "%2B" after
		// URLEncoder, so only spaces are turned into %20.
		return patStar.matcher(patPlus.matcher(URLEncoder.encode(s, "UTF-8")).replaceAll("%20")).replaceAll("%2A");
	}
	
	/**
	 * Fills an MPSRequest from the parameters, rejects it with ERROR_MPS_REQUEST when a field
	 * needed by its action is missing or invalid, and throws ERROR_MPS_HASH when the signature
	 * does not match.
	 */
	protected MPSRequest parseRequest(Connection con, int mid, int paymentSystem, Conf.MPSSystem system, HttpServletRequest request) throws MPSException
	{		
		MPSRequest req = new MPSRequest(con, mid, paymentSystem, request, system);
		
		// Any other "type" value leaves req.action as MPSRequest set it; the first switch below
		// throws a request error for any action outside these four.
		String actionString = request.getParameter("type");
		if("payment".equals(actionString)) req.action = ACTION_PAY; else
		if("check".equals(actionString)) req.action = ACTION_CHECK; else
		if("revoke".equals(actionString)) req.action = ACTION_CANCEL; else
		if("status".equals(actionString)) req.action = ACTION_STATUS;
		
		req.rawNumber = request.getParameter("account");		
		int type;
		// With osmpPrefix set, an account of the form digit, '_', rest is split. Example:
		// "3_12345" gives type 3 and number "12345". getNumericValue turns the char '3' into 3,
		// not its code 51.
		if(system.osmpPrefix && req.rawNumber != null && req.rawNumber.length() > 1 && req.rawNumber.charAt(1) == '_' && Character.isDigit(type = req.rawNumber.charAt(0)))
		{
			req.type = Character.getNumericValue(type);
			req.number = req.rawNumber.substring(2);
		}
		else
		{
			// Otherwise the whole account is the number and the type is 0.
			req.number = req.rawNumber;
			req.type = 0;
		}
		
		String summString = request.getParameter("sum");
		// BigDecimal.ZERO is passed as the fallback; a zero sum is rejected below for check and
		// payment.
		req.summ = Utils.parseBigDecimal(summString, BigDecimal.ZERO);
		
		String idString = request.getParameter("id");
		// A null or non-positive id is rejected below for payment, status and revoke.
		req.transId = parseBigInteger(idString);
				
		String timestamp = request.getParameter("timestamp");		
		String timeString = request.getParameter("pay_time");
		
		// These two dates are parsed only to test that the parameters are present and readable.
		Date timestampDate = parseDate(timestamp, new GregorianCalendar());
		Date payTimeDate = parseDate(timeString, new GregorianCalendar());
		
		// pay_time wins over timestamp when both are sent, and the raw string is kept next to the
		// parsed date.
		req.timeString = timeString != null ? timeString : timestamp;
		req.time = parseDate(req.timeString, new GregorianCalendar());
			
		req.comment = request.getParameter("comment");
		String reqHash = request.getParameter("sign");
		
		// Sorting by name fixes the order of pairs in the signed string, which must match the
		// sender's.
		List<String> parameterNames = Collections.list(request.getParameterNames());
		Collections.sort(parameterNames);

		try
		{
			// Проверим, что все необходимые параметры определены, в зависимости от типа запроса

			StringBuilder sb = new StringBuilder(100);		

			switch(req.action)
			{
				case ACTION_CHECK : // проверка
					// A check needs an account, a positive sum and a readable timestamp, but no
					// transaction id.
					if(req.number == null || req.number.length() <= 0 || req.summ == null || req.summ.compareTo(BigDecimal.ZERO) <= 0 
						|| timestampDate == null)
					{
						throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
					}
					break;
				case ACTION_PAY : // платеж
					if(req.number == null || req.number.length() <= 0 || req.summ == null || req.summ.compareTo(BigDecimal.ZERO) <= 0
						|| req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0
						|| timestampDate == null)
					{
						throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
					}
					else if(system.extEportPayTime)
					{
						if(payTimeDate == null)
						{
							throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
						}
					}
					
					break;
				case ACTION_STATUS : // статус
					if(req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0 || timestampDate == null)
					{
						throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
					}
					break;
				case ACTION_CANCEL : // отмена
					if(req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0 || timestampDate == null)
					{
						throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
					}
					break;
				default :
					throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
			}					
					
			// Проверим, что указан лицевой счет нужного формата			
			
			switch(req.action)
			{
				case ACTION_PAY :
				case ACTION_CHECK :
					// The pattern is matched against the raw account, prefix included.
					if(system.numberPattern != null && !system.numberPattern.matcher(req.rawNumber).matches())
					{
						throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
					}
					break;
			}					
			
			// Проверим, что подпись верна

			for(String name : parameterNames)
			{
				if("sign".equals(name)) continue;

				String[] values = request.getParameterValues(name);
				if(values != null) for(String value : values)
				{
					sb.append(name).append("="); 
					sb.append(enc(value));
					sb.append('&');			
				}
			}
	
			// A missing sign counts as a malformed request (E1), not as a bad signature (E3).
			if(reqHash == null)
			{
				throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
			}

			if(sb.length() > 0)
				sb.setLength(sb.length() - 1);

			// Checked with the public key configured for this system, over the bytes in cp1251.
			Signature sign = Signature.getInstance("MD5withRSA"); 
			sign.initVerify(system.publicKey);

			String data = sb.toString();
			if(log.isDebugEnabled()) log.debug("MPS.eport: answer request sign data: "+data);
			sign.update(data.getBytes("cp1251"));

			byte[] reqHashBytes;
			try
			{
				// Invalid hex becomes a request error, whether the decoder throws or returns null.
				reqHashBytes = HexBin.decode(reqHash);
			}
			catch (Exception e)
			{
				reqHashBytes = null;
			}
	
			if(reqHashBytes == null) throw new MPSException(ERROR_MPS_REQUEST); // 2- Ошибка в запросе	
	
			// A mismatch becomes ERROR_MPS_HASH, which processError maps to E3.
			if (!sign.verify(reqHashBytes))
				throw new MPSException(ERROR_MPS_HASH); // 10- неправильная подпись
			
			return req;
		}				
		catch(GeneralSecurityException ex)
		{
			// Missing algorithms, bad keys and unknown charsets are reported as a server error,
			// which processError maps to E2.
			ex.printStackTrace();
			throw new MPSException(ERROR_MPS_SERVER); // -1- Внутренняя ошибка сервера биллинга
		}
		catch(UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
			throw new MPSException(ERROR_MPS_SERVER); // -1- Внутренняя ошибка сервера биллинга
		}
	}

	/**
	 * Runs one callback: switch check, parse, validate, perform the action, and always ends in
	 * getResponse with the filled or error-marked response.
	 */
	protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest) 
	{		
		// -1 is not a code known to result(); each action branch or processError replaces it.
		MPSResponse response = new MPSResponse();
		// The original request is kept so that getResponse can echo its other parameters.
		response.parameters.put("request", httpRequest);
		response.result = -1;

		try 
		{ 			
			// A missing or switched-off system is answered with E2 and the given text.
			if (system == null || !system.mode) throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");

			MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
			
			checkValid(system, request, con);
			
			// Copied only after parsing and checkValid succeed; on an earlier failure the response
			// keeps the values of a new MPSResponse plus what processError sets.
			response.action = request.action;
			response.transId = request.transId;
			response.time = request.time;
			response.timeString = request.timeString;
			response.comment = request.comment;
			response.number = request.number;
			response.summ = request.summ;

			switch(request.action)
			{
				case ACTION_CHECK:
				{
					// actionCheck resolves the contract; any MPSException it throws goes to
					// processError.
					Contract contract = actionCheck(request);
				
					response.message = getComment(conf, con, contract);

					response.localTime = new Date();

					response.result = ErrorCode.ANSWER_SUCESS_INT;
					break;
				}
				case ACTION_PAY:
				case ACTION_PAY_ON_CHECK:
				{
					// Looking the transaction id up first makes a repeated payment harmless: a new
					// id is stored, a stored paid id gives F5, and a stored id with any other
					// status gives E4.
					MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, request.time);

					if(payment != null && payment.getStatus() != PAYMENT_PAYED)
					{
						response.result = ErrorCode.ANSWER_ERR_OPERATION_INT;
						response.message = "Платеж есть в базе, но был отменен";
						response.localTime = new Date();
					}
					else
					{
						if(payment == null)
						{
							Contract contract = actionCheck(request);
							
							// checkTime runs only for new payments, before anything is stored.
							checkTime(request);
	
							// приняли платеж
							payment = addPayment(con, mid, mpsId, system, contract.getID(), request.time, request.summ, request.transId, request.rawNumber, request.type);

							// готовим ответ
							response.message = "Платеж принят на: "+getComment(conf, con, contract);
							response.result = ErrorCode.ANSWER_SUCESS_INT;
						}
						else
						{
							// Платеж уже провели
							response.result = ErrorCode.ANSWER_ERR_ALREADY_PAYMENT_INT;
							// договор, на который принят платеж
							Contract contract = (new ContractManager(con)).getContractByID(payment.getCid());
							// если сам контракт еще не удален
							if(contract != null)
							{
								response.message = "Платеж принят на: "+getComment(conf, con, contract);
							}
						}

						// For a repeat these come from the stored payment, so the original
						// acceptance time is reported.
						response.id = payment.getId();
						response.localTime = payment.getLocalTime();
					}
					
					break;
				}
				case ACTION_STATUS:
				{
					// Looks the id up with the current time, then with the first day of the
					// previous month. Example: a request made on 15 March at 10:00 retries with 1
					// February at 10:00.
					Calendar now = new GregorianCalendar();
					MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());
					if(payment == null)
					{
						now.set(Calendar.DATE, 1);
						now.add(Calendar.MONTH, -1);
						payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());
					}
					if(payment == null)
					{
						response.result = ErrorCode.ANSWER_ERR_PAYMENT_NOT_FOUND_INT;
						response.message = "Платеж не найден";
					}
					else
					{
						// Any status other than paid is reported as S2, which getResponse shows as
						// "revoked".
						if(payment.getStatus() != PAYMENT_PAYED)
						{
							response.result = ErrorCode.ANSWER_CANCEL_SUCESS_INT;
							response.message = "Платеж был отменен";
						}
						else
						{
							response.result = ErrorCode.ANSWER_SUCESS_INT;
							response.message = "Платеж был выполнен";
						}
					}

					// Stored values replace those from the request, so the reply shows the payment
					// as recorded.
					if(payment != null)
					{
						response.id = payment.getId();
						response.localTime = payment.getLocalTime();
						response.summ = payment.getSumm();						
						response.number = payment.getRawNumber();
						response.time = payment.getTime();
					}

					break;
				}
				case ACTION_CANCEL:
				{
					// Unlike status, revoke searches only with the current time, with no retry on
					// the previous month.
					Calendar now = new GregorianCalendar();
					MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, now.getTime());

					if(payment == null)
					{
						response.result = ErrorCode.ANSWER_ERR_PAYMENT_NOT_FOUND_INT;
						response.message = "Платеж не найден";
						response.localTime = new Date();
						break;
					}

					// Both cancel statuses give F7 without changing the payment.
					if(payment.getStatus() == PAYMENT_CANCELED_BY_SERVICE || payment.getStatus() == PAYMENT_CANCELED_BY_REVISE)
					{
						response.result = ErrorCode.ANSWER_ERR_ALREADY_CANCELED_INT;
						response.message = "Платеж уже отменен";
						response.localTime = new Date();
						break;
					}

					// A paid payment may be revoked only within 10 minutes of its local time.
					// Example: accepted at 12:00; at 12:11 the cutoff 12:01 is after 12:00 and the
					// revoke is refused; at 12:09 the cutoff 11:59 is not, so it goes on. Statuses
					// that are neither paid nor cancelled skip this test.
					now.add(Calendar.MINUTE, -10);
					if(payment.getStatus() == PAYMENT_PAYED && now.getTime().after(payment.getLocalTime()))
					{
						response.result = ErrorCode.ANSWER_ERR_CANT_CANCEL_INT;
						response.message = "Извините. Время для отмены платежа вышло";
						response.localTime = new Date();
						break;
					}

					// The stored local time is set before cancelPayment and is sent back as
					// "revoked".
					response.localTime = payment.getLocalTime();
					cancelPayment(con, mid, mpsId, system, payment);

					response.result = ErrorCode.ANSWER_CANCEL_SUCESS_INT;
					response.id = payment.getId();
					response.message = "Платеж отменен";

					break;
				}
			}
		} 
		catch (MPSException ex)
		{
			// Known errors become reply codes; any other exception is answered as an internal
			// server error (E2).
			processError(ex, response);
		}
		catch (Exception e) 
		{
			processError(new MPSException(ERROR_MPS_SERVER), response);
			e.printStackTrace();
		}
				
		return getResponse(con, system, response);
	}

	/**
	 * Converts a numeric result into its wire code; an unknown value, such as the starting -1,
	 * gives null.
	 */
	private String result(int result)
	{
		switch(result)
		{
			case ErrorCode.ANSWER_ERR_SUMM_TO_BIG_INT :               return ErrorCode.ANSWER_ERR_SUMM_TO_BIG;
			case ErrorCode.ANSWER_ERR_ALREADY_PAYMENT_INT :           return ErrorCode.ANSWER_ERR_ALREADY_PAYMENT;
			case ErrorCode.ANSWER_ERR_SUMM_TO_SMALL_INT :             return ErrorCode.ANSWER_ERR_SUMM_TO_SMALL;
			case ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND_INT :        return ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
			case ErrorCode.ANSWER_SUCESS_INT :                        return ErrorCode.ANSWER_SUCESS;
			case ErrorCode.ANSWER_ERR_ALREADY_CANCELED_INT :          return ErrorCode.ANSWER_ERR_ALREADY_CANCELED;
			case ErrorCode.ANSWER_ERR_SIGN_INT :                      return ErrorCode.ANSWER_ERR_SIGN;
			case ErrorCode.ANSWER_ERR_CANT_CANCEL_INT :               return ErrorCode.ANSWER_ERR_CANT_CANCEL;
			case ErrorCode.ANSWER_ERR_REQUEST_INT :                   return ErrorCode.ANSWER_ERR_REQUEST;
			case ErrorCode.ANSWER_ERR_REQUEST_2_INT :                 return ErrorCode.ANSWER_ERR_REQUEST_2;
			case ErrorCode.ANSWER_ERR_OPERATION_INT :                 return ErrorCode.ANSWER_ERR_OPERATION;
			case ErrorCode.ANSWER_CANCEL_SUCESS_INT :                 return ErrorCode.ANSWER_CANCEL_SUCESS;
			case ErrorCode.ANSWER_ERR_CONTRACT_BLOCKED_INT :          return ErrorCode.ANSWER_ERR_CONTRACT_BLOCKED;
			case ErrorCode.ANSWER_ERR_PAYMENT_NOT_FOUND_INT :         return ErrorCode.ANSWER_ERR_PAYMENT_NOT_FOUND;
			
			default :                                                 return null;
		}
	}

	/** подготовка ответа */
	protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response) 
	{

		// Builds the signed reply body: the action's fields, then echoed request parameters, then
		// "&sign=" with the hex signature.
		String result = result(response.result);

		// список параметров ответа
		SortedMap<String, List<String>> answer = new TreeMap<String, List<String>>();
		
		try
		{
			// A check reply carries account, reason on failure, result, a non-zero sum and
			// type=check.
			if(response.action == ACTION_CHECK || response.action == ACTION_PAY_ON_CHECK)
			{
				if(response.number != null)
					answer.put("account", Collections.singletonList(enc(response.number)));

				// "reason" is added only for results other than 0 and 1, holding the encoded
				// message or an empty string.
				if(response.result != ErrorCode.ANSWER_SUCESS_INT && response.result != ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("reason", Collections.singletonList(response.message != null ? enc(response.message) : ""));

				answer.put("result", Collections.singletonList(result));

				if(response.summ != null && response.summ.compareTo(BigDecimal.ZERO) != 0)
					answer.put("sum", Collections.singletonList(enc(Utils.formatCost(response.summ))));

				answer.put("type", Collections.singletonList("check"));
			}
			else if(response.action == ACTION_PAY)
			{
				if(response.number != null)
					answer.put("account", Collections.singletonList(enc(response.number)));

				// "accepted" is sent only with S1, so a repeated payment (F5) has no acceptance
				// time.
				if(response.localTime != null && response.result == ErrorCode.ANSWER_SUCESS_INT)
					answer.put("accepted", Collections.singletonList(enc(formatDate(response.localTime))));

				if(response.transId != null && response.transId.compareTo(BigInteger.ZERO) > 0)
					answer.put("id", Collections.singletonList(String.valueOf(response.transId)));

				if(response.result != ErrorCode.ANSWER_SUCESS_INT && response.result != ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("reason", Collections.singletonList(response.message != null ? enc(response.message) : ""));

				answer.put("result", Collections.singletonList(result));

				if(response.summ != null && response.summ.compareTo(BigDecimal.ZERO) != 0)
					answer.put("sum", Collections.singletonList(enc(Utils.formatCost(response.summ))));

				answer.put("type", Collections.singletonList("payment"));
			}
			else if(response.action == ACTION_STATUS)
			{
				// A paid payment reports its local time as "accepted", a cancelled one as
				// "revoked", and either gets pay_time from the stored payment time.
				if(response.localTime != null && response.result == ErrorCode.ANSWER_SUCESS_INT)
					answer.put("accepted", Collections.singletonList(enc(formatDate(response.localTime))));

				if(response.localTime != null && response.result == ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("revoked", Collections.singletonList(enc(formatDate(response.localTime))));

				if(response.time != null && (response.result == ErrorCode.ANSWER_SUCESS_INT || response.result == ErrorCode.ANSWER_CANCEL_SUCESS_INT))
					answer.put("pay_time", Collections.singletonList(enc(formatDate(response.time))));

				if(response.number != null)
					answer.put("account", Collections.singletonList(enc(response.number)));

				if(response.transId != null && response.transId.compareTo(BigInteger.ZERO) > 0)
					answer.put("id", Collections.singletonList(String.valueOf(response.transId)));

				if(response.result != ErrorCode.ANSWER_SUCESS_INT && response.result != ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("reason", Collections.singletonList(response.message != null ? enc(response.message) : ""));

				answer.put("result", Collections.singletonList(result));

				if(response.summ != null && response.summ.compareTo(BigDecimal.ZERO) != 0)
					answer.put("sum", Collections.singletonList(enc(Utils.formatCost(response.summ))));

				answer.put("type", Collections.singletonList("status"));
			}
			else if(response.action == ACTION_CANCEL)
			{
				// A revoke reply echoes the request comment instead of the account.
				if(response.comment != null)
					answer.put("comment", Collections.singletonList(enc(response.comment)));

				if(response.transId != null && response.transId.compareTo(BigInteger.ZERO) > 0)
					answer.put("id", Collections.singletonList(String.valueOf(response.transId)));

				if(response.result != ErrorCode.ANSWER_SUCESS_INT && response.result != ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("reason", Collections.singletonList(response.message != null ? enc(response.message) : ""));

				answer.put("result", Collections.singletonList(result));

				if(response.localTime != null && response.result == ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("revoked", Collections.singletonList(enc(formatDate(response.localTime))));

				answer.put("type", Collections.singletonList("revoke"));
			}
			else
			{
				// Used when the action is not one of the known ones, e.g. after an early parse
				// failure; only reason and result are sent.
				if(response.result != ErrorCode.ANSWER_SUCESS_INT && response.result != ErrorCode.ANSWER_CANCEL_SUCESS_INT)
					answer.put("reason", Collections.singletonList(response.message != null ? enc(response.message) : ""));

				answer.put("result", Collections.singletonList(result));
			}

			// Unless the error is E1, E2 or E3, request parameters not yet in the reply are copied
			// in encoded form, every value kept; keys already set by the reply take priority and
			// sign is skipped.
			if(response.result != ErrorCode.ANSWER_ERR_REQUEST_INT && response.result != ErrorCode.ANSWER_ERR_REQUEST_2_INT && response.result != ErrorCode.ANSWER_ERR_SIGN_INT)
			{
				// добавим остальные параметры запроса, которых еще нет в ответе
				HttpServletRequest httpRequest = (HttpServletRequest)response.parameters.get("request");
				List<String> parameterNames = Collections.list(httpRequest.getParameterNames());
				for(String name : parameterNames)
				{
					if("sign".equals(name)) continue;

					if(!answer.containsKey(name))
					{
						String[] values = httpRequest.getParameterValues(name);
						if(values != null) 
						{
							List<String> list = new ArrayList<String>();
							for(String value : values) list.add(enc(value));
							answer.put(name, list);
						}
					}	
				}
			}

			StringBuilder sb = new StringBuilder(150);
			// Each value in a list becomes its own name=value pair. result, type and id are
			// written unencoded; other values were passed through enc.
			for(Map.Entry<String, List<String>> e : answer.entrySet())
			{
				String name = e.getKey();
				for(String value : e.getValue()) sb.append(name).append("=").append(value).append("&");
			}
	
			if(sb.length() > 0) sb.setLength(sb.length() - 1);
			
			// A missing key is only logged here; the signing calls below decide what happens next.
			if(this.privateKey == null)
				log.error("MPS: Server private key is null!");
			Signature sign = Signature.getInstance("MD5withRSA");
			sign.initSign(this.privateKey);
				 
			String data = sb.toString();
			if(log.isDebugEnabled()) log.debug("MPS.eport: answer sign data: "+data);
			// The reply is signed over the same cp1251 bytes it is built from.
			sign.update(sb.toString().getBytes("cp1251"));						

			// The signature is written as two hex characters per byte and added after the signed
			// data, so it is not part of what it signs.
			String hash = bytesToString(sign.sign());
			sb.append("&sign="); sb.append(hash);
			
			// The body is turned into bytes with the platform default charset.
			return sb.toString().getBytes();

		}
		catch(GeneralSecurityException ex)
		{
			ex.printStackTrace();
		}								
		catch(UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// A signing or encoding failure gives an empty reply body.
		return "".getBytes();
	}
	
	/* Форматирование и парсинг даты времени */	
	
	private static final String TIMEPATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Same layout without a zone offset, used by parseCalendar3.
	 */
	private static final String TIMEPATTERN2 = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * Cuts the formatted value to 22 characters, leaving the zone offset in hours only. Example:
	 * "2009-03-19T12:54:45+0300" becomes "2009-03-19T12:54:45+03".
	 */
	private static String formatDate(Date date)
	{
		return TimeUtils.format(date, TIMEPATTERN).substring(0, 22);
	}

	/**
	 * The reverse of formatDate: a 22-character value gets "00" appended so the offset matches the
	 * Z pattern, e.g. "+03" becomes "+0300". Other lengths are parsed as given. A null or
	 * unreadable string gives null, and the calendar argument is not used.
	 */
	private static Date parseDate(String time, Calendar calendar)
	{
		if(time != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(TIMEPATTERN);
			
			try
			{
				if(time.length() == 22) time += "00";
				return sdf.parse(time);
			}
			catch(Exception ex)
			{
				return null;
			}	
		}
		else
			return null;		
	}

	/**
	 * Appends "00" to values of length 22, 24 or 25 before parsing, then sets the result's
	 * ZONE_OFFSET to the parsed offset minus the given calendar's offset. A failure prints a stack
	 * trace and returns null.
	 */
	protected static Calendar parseCalendar2(String time, Calendar calendar)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(TIMEPATTERN);
		
		try
		{			
			if(time.length() == 22 || time.length() == 24 || time.length() == 25) time += "00";
			
			Date date = sdf.parse(time);
			int offset = sdf.getCalendar().get(Calendar.ZONE_OFFSET);
			
			Calendar result = new GregorianCalendar();
			result.setTime(date);
			
			result.set(Calendar.ZONE_OFFSET, offset - calendar.get(Calendar.ZONE_OFFSET));
			
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}	
	}

	/**
	 * Reads only the local date and time and treats it as the server's time zone.
	 */
	protected static Calendar parseCalendar3(String time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(TIMEPATTERN2);
		
		try
		{			
			// отбрасываем смещение часового пояса
			if(time.length() == 22 || time.length() == 24 || time.length() == 25) time = time.substring(0, 19);
			
			Date date = sdf.parse(time);
		
			Calendar result = new GregorianCalendar();
			result.setTime(date);
			
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}	
	}

	/**
	 * Prints the HH:mm:ss of a sample string in the 22-character form, as parsed by parseDate.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println(TimeUtils.format(parseDate("2009-03-19T12:54:45+03", new GregorianCalendar()), "HH:mm:ss"));
	}

	/**
	 * Maps internal errors to reply codes: server and switched-off errors give E2, request and
	 * date errors give E1, and any sum error gives F2. Error codes with no case leave the result
	 * unchanged.
	 */
	protected void processError(MPSException ex, MPSResponse response)
	{
		switch(ex.error)
		{
			case ERROR_MPS_SERVER :
				response.result = ErrorCode.ANSWER_ERR_REQUEST_2_INT;
				response.message = "Внутренняя ошибка сервера биллинга";
				break;
			case ERROR_MPS_REQUEST :
				response.result = ErrorCode.ANSWER_ERR_REQUEST_INT;
				response.message = "Ошибка запроса";
				break;
			case ERROR_MPS_CONTRACT_NOTFOUND :
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_DATE :
				response.result = ErrorCode.ANSWER_ERR_REQUEST_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_ISOFF :
				response.result = ErrorCode.ANSWER_ERR_REQUEST_2_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_HASH :
				response.result = ErrorCode.ANSWER_ERR_SIGN_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_EDIT_NOT_SUPPORTED :
				response.result = ErrorCode.ANSWER_ERR_CANT_CANCEL_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_OUT_OF_MONEY :
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_BLOCKED_INT;
				response.message = ex.message;
				break;
			case ERROR_MPS_SUMM_TOOSMALLORBIG :
				response.result = ErrorCode.ANSWER_ERR_SUMM_TO_BIG_INT;
				response.message = "Неправильная сумма";
				break;
		}
	}

	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException
	{
		// Adds no rules of its own to the parent's checks.
		super.checkValid(system, req, con);
	}
	
	/* Обработка файла */
	
	protected static final Pattern patPayment = Pattern.compile("^(.+)\\t(\\d+)\\t([\\d+: -T]+)\\t(\\d+\\.*\\d*)\\t(\\d+)$",
		Pattern.MULTILINE);
	
	/**
	 * Returns null whatever the system and file content.
	 */
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file)
	{
		return null;
	}
	
	/**
	 * Matches the cp1251 charset used for both signatures.
	 */
	public String getEncoding()
	{
		return "windows-1251";
	}

	/**
	 * Получить строку, содержащую байты в шеснадцатеричном формате из массива байт (по два символа на байт)
	 */
	private static String bytesToString(byte[] value)
	{
		// Writes the high nibble of each byte first. Example: 0x3F gives Utils.HEX[3] followed by
		// Utils.HEX[15].
		StringBuilder sb = new StringBuilder(value.length * 2);
		if(value != null)
		{
			for(int i = 0; i < value.length; i++)
			{
				sb.append(Utils.HEX[(value[i] & 0xf0) >> 4]);
				sb.append(Utils.HEX[(value[i] & 0x0f)]);
			}
		}
		
		return sb.toString();
	}
}
