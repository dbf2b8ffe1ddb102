/*
 * Handles payment system HTTP requests and builds XML replies in UTF-8. processRequest parses the
 * operation, account, sum, id_payment and date parameters into an MPSRequest and validates them.
 * It then either resolves the contract for a check or records a payment, keyed by transaction id.
 * Every MPSException is mapped to a numeric result code, and getResponse echoes the raw request
 * parameters copied into the response. getPaymentListFromFile separately parses a tab-separated
 * payment list into MPSPayment objects.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Обработчик запросов от платежной системы Comepay.
 */
public class ComepayPaymentManager
	extends MPSPaymentManager
{
	/**
	 * Fourteen digits from year down to second with no separators. It is used both to parse the
	 * incoming date and to format the date sent back.
	 */
	protected static final String TIMEPATTERN = "yyyyMMddHHmmss";

	private static final String PARAMETR_OPERATION = "operation";
	private static final String PARAMETR_ACCOUNT = "account";
	private static final String PARAMETR_SUMM = "summ";

	/**
	 * Numeric codes written into the result element; processError and processRequest use only some
	 * of them.
	 */
	private static class ErrorCode
	{
		protected static final int ANSWER_SUCCESS = 0; // успех
		protected static final int ANSWER_ERR_CONTRACT_ID = 500; // ошибка идентификатора абонента
		protected static final int ANSWER_ERR_REQUEST_PARAM = 501; // ошибка в параметрах запроса
		protected static final int ANSWER_ERR_PAYMENT_REJECTED = 502; // отказ в приеме платежа
		protected static final int ANSWER_ERR_OFF = 503; // сервис временно недоступен
		protected static final int ANSWER_ERR_CONTRACT_NOT_FOUND = 504;
		protected static final int ANSWER_ERR_DATE = 506;
		protected static final int ANSWER_ERR_REQUEST = 508;
		protected static final int ANSWER_ERR_TIMEDOUT = 509; // время ожидания истекло
		protected static final int ANSWER_ERR_PAYSYS_BALANCE = 511; // нет средств на счету поставщика услуг
		protected static final int ANSWER_ERR_TEST_CONTRACT_ID = 513;
		protected static final int ANSWER_ERR_OVERLAP_PAYMENT = 516;
		protected static final int ANSWER_ERR_HOMEOP = 517;
		protected static final int ANSWER_ERR_CONTRACT_ACCOUNT = 518;
		protected static final int ANSWER_ERR_CONTRACT_ACCOUNT_BLOCKED = 534;
		protected static final int ANSWER_ERR_CONTRACT_ACCOUNT_BLOCKED_GO = 535;
		protected static final int ANSWER_ERR_UNKNOWN = 599; // неизвестная ошибка
	}

	@Override
	protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system,
		HttpServletRequest request)
		throws MPSException
	{
		MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);
		String actionString = request.getParameter(PARAMETR_OPERATION);
		// The raw operation string is kept even when it is not recognised, so getResponse can echo
		// it back. Values other than "check" and "payment" leave req.action unassigned here.
		req.parameters.put(PARAMETR_OPERATION, actionString);
		// 1 - проверка, 2 - платеж
		if ("check".equals(actionString))
			req.action = ACTION_CHECK;
		else if ("payment".equals(actionString))
			req.action = ACTION_PAY;

		req.rawNumber = request.getParameter(PARAMETR_ACCOUNT);
		req.parameters.put(PARAMETR_ACCOUNT, req.rawNumber);
		int type;
		// номер с префиксом вида "N_номер", где N - тип
		if (system.osmpPrefix && req.rawNumber != null && req.rawNumber.length() > 1 &&
			'_' == req.rawNumber.charAt(1) && 
			 Character.isDigit(type = req.rawNumber.charAt(0)))
		{
			// type holds the character code, and getNumericValue turns '3' into 3. With the prefix
			// option on, "3_12345" gives type 3 and number "12345", while "12345" or "a_1" keep
			// the whole string with type 0.
			req.type = Character.getNumericValue(type);
			req.number = req.rawNumber.substring(2);
		}
		else
		{
			req.number = req.rawNumber;
			req.type = 0;
		}
		// A missing or unparseable sum becomes zero. The raw text, which may be null, is stored
		// under the key "summ" for the reply.
		req.summ = Utils.parseBigDecimal(request.getParameter("sum"), BigDecimal.ZERO);
		req.parameters.put(PARAMETR_SUMM, request.getParameter("sum"));
		req.transId = parseBigInteger(request.getParameter("id_payment"));
		req.time = TimeUtils.parseDate(request.getParameter("date"), TIMEPATTERN);
		return req;
	}

	@Override
	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con)
		throws MPSException
	{
		// A check accepts a zero sum. A payment needs a positive sum, a positive transaction id
		// and a parsed date. Missing fields are rejected before the sum and number pattern are
		// tested, and the parent class validation runs last.
		switch (req.action)
		{
			case ACTION_CHECK:
				if (req.number == null || req.number.length() <= 0)
					throw new MPSException(ERROR_MPS_REQUEST);
				if (system.numberPattern != null && !system.numberPattern.matcher(req.number).matches())
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
				if (!system.extDontCheckSum && req.summ.compareTo(BigDecimal.ZERO) < 0)
					throw new MPSException(ERROR_MPS_SUMM_TOOSMALLORBIG);
				break;
			case ACTION_PAY:
				if (req.number == null || req.number.length() <= 0 || req.summ == null ||
					req.transId == null ||
					req.transId.compareTo(BigInteger.ZERO) <= 0 || req.time == null)
					throw new MPSException(ERROR_MPS_REQUEST);
				if (!system.extDontCheckSum && req.summ.compareTo(BigDecimal.ZERO) <= 0)
					throw new MPSException(ERROR_MPS_SUMM_TOOSMALLORBIG);
				if (system.numberPattern != null && !system.numberPattern.matcher(req.number).matches())
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
				break;
		}
		super.checkValid(system, req, con);
	}

	@Override
	protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system,
		HttpServletRequest request)
	{
		MPSResponse response = new MPSResponse();
		// The result starts as success, and any error path below overwrites it.
		response.result = ErrorCode.ANSWER_SUCCESS;
		try
		{
			// A missing or disabled system is reported as code 503. getResponse is still called
			// with the null system in that case.
			if (system == null || !system.mode)
				throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");
			MPSRequest req = parseRequest(con, mid, mpsId, system, request);
			// The request fields are copied before validation, so even rejected requests echo the
			// operation, account and sum.
			response.action = req.action;
			response.transId = req.transId;
			response.time = req.time;
			response.number = req.number;
			response.parameters.clear();
			response.parameters.putAll(req.parameters);
			response.summ = req.summ;
			checkValid(system, req, con);
			switch (req.action)
			{
				case ACTION_CHECK:
					response.summ = req.summ;
					Contract contract = actionCheck(req);
					response.contract = contract;
					response.message = getComment(conf, con, contract);
					break;
				case ACTION_PAY:
					// A payment already stored for this transaction id and time decides between a
					// cancelled, new or repeated payment.
					MPSPayment payment = getPaymentByTransId(
						con, mid, mpsId, req.transId, req.time);
					if (payment != null && payment.getStatus() != PAYMENT_PAYED)
					{
						// This break skips the contract, id and sum assignments after the inner
						// branches, leaving response.id at its initial value.
						response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
						response.message = "Платеж есть в базе, но был отменен";
						break;
					}
					else if (payment == null)
					{
						// For a new payment the contract is resolved and the time checked before
						// addPayment stores it. Either step can throw and abort the payment.
						contract = actionCheck(req);
						checkTime(req);
						payment = addPayment(con, mid, mpsId, system, contract.getId(), req.time, req.summ,
							req.transId, req.rawNumber, req.type);
						response.message = "Платеж принят на: " + getComment(conf, con, contract);
					}
					else
					{
						// повторный платеж с тем же идентификатором
						response.result = ErrorCode.ANSWER_ERR_OVERLAP_PAYMENT;
						// A repeated payment returns code 516 with the time, contract and sum of
						// the stored payment rather than those of the request.
						response.time = payment.getTime();
						contract = new ContractManager(con).getContractById(payment.getCid());
						if (contract != null)
							response.message = "Платеж принят на: " + getComment(conf, con, contract);

					}
					// Shared by the new and repeated cases; the stored payment's id and sum
					// replace the request values.
					response.contract = contract;
					response.id = payment.getId();
					response.summ = payment.getSumm();
					response.localTime = payment.getLocalTime();
					break;
			}
		}
		catch (MPSException ex)
		{
			processError(ex, response);
		}
		catch (Exception e)
		{
			// Any unexpected exception becomes the server error, code 599, and its stack trace is
			// printed.
			processError(new MPSException(ERROR_MPS_SERVER), response);
			e.printStackTrace();
		}
		return getResponse(con, system, response);
	}

	@Override
	protected void processError(MPSException ex, MPSResponse response)
	{
		// An error without a case here leaves the result and message as they already were.
		switch (ex.error)
		{
			case ERROR_MPS_SERVER:
				response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
				response.message = "Внутренняя ошибка сервера биллинга";
				break;
			case ERROR_MPS_DATE:
				response.result = ErrorCode.ANSWER_ERR_DATE;
				response.message = ex.message;
				break;
			case ERROR_MPS_PAY_EXIST:
				response.result = ErrorCode.ANSWER_ERR_OVERLAP_PAYMENT;
				response.message = ex.message;
				break;
			case ERROR_MPS_SUMM_TOOSMALLORBIG:
				response.result = ErrorCode.ANSWER_ERR_REQUEST_PARAM;
				response.message = "Неправильная сумма";
				break;
			case ERROR_MPS_NUMBER_PATTERN:
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_ID;
				response.message = ex.message;
				break;
			case ERROR_MPS_CONTRACT_NOTFOUND:
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
				response.message = ex.message;
				break;
			case ERROR_MPS_REQUEST:
				response.result = ErrorCode.ANSWER_ERR_REQUEST;
				response.message = "Ошибка запроса";
				break;
			case ERROR_MPS_ISOFF:
				response.result = ErrorCode.ANSWER_ERR_OFF;
				response.message = ex.message;
				break;
		}
	}

	@Override
	protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response)
	{
		// Elements appear in this order: operation; id_payment, ext-id_payment and date for
		// payments only; sum; result; ext-description; account; then any extra attributes.
		Document doc = documentBuilder.newDocument();
		Element el;
		Element rootNode = doc.createElement("response");
		doc.appendChild(rootNode);

		el = doc.createElement(PARAMETR_OPERATION);
		rootNode.appendChild(el);
		// A null parameter gives the text "null", and a recognised action replaces the raw text
		// with its canonical name.
		el.setTextContent(String.valueOf(response.parameters.get(PARAMETR_OPERATION)));
		if (response.action == ACTION_CHECK) el.setTextContent("check");
		else if (response.action == ACTION_PAY) el.setTextContent("payment");
		if (response.action == ACTION_PAY)
		{
			if (response.transId != null)
			{
				el = doc.createElement("id_payment");
				rootNode.appendChild(el);
				el.setTextContent(String.valueOf(response.transId));
			}
			// An id of 0 means no stored payment was attached, for example when validation failed.
			if (response.id != 0)
			{
				el = doc.createElement("ext-id_payment");
				rootNode.appendChild(el);
				el.setTextContent(String.valueOf(response.id));
			}
			if (response.time != null)
			{
				el = doc.createElement("date");
				rootNode.appendChild(el);
				el.setTextContent(TimeUtils.format(response.time, TIMEPATTERN));
			}
		}

		el = doc.createElement("sum");
		rootNode.appendChild(el);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("########0.0000", dfs);
		// A nonzero or null sum echoes the raw request text exactly. Only a zero sum is formatted
		// by df, giving "0.0000".
		if (response.summ == null || response.summ.compareTo(BigDecimal.ZERO) != 0)
		{
			Object summ = response.parameters.get(PARAMETR_SUMM);
			el.setTextContent(summ != null ? summ.toString() : "null");
		}
		else
			el.setTextContent(df.format(response.summ));

		el = doc.createElement("result");
		rootNode.appendChild(el);
		if (response.result != ErrorCode.ANSWER_SUCCESS)
		{
			// Any non-success code carries fatal="true".
			el.setAttribute("fatal", "true");
			el.setTextContent(String.valueOf(response.result));
		}
		else
			el.setTextContent(String.valueOf(response.result));
		if (response.message != null)
		{
			el = doc.createElement("ext-description");
			rootNode.appendChild(el);
			el.setTextContent(response.message);
		}

		el = doc.createElement(PARAMETR_ACCOUNT);
		rootNode.appendChild(el);
		Object account = response.parameters.get(PARAMETR_ACCOUNT);
		el.setTextContent(account != null ? account.toString() : "null");
		// Extra elements from getResponseAttributes are appended after account, one per map entry.
		for (Map.Entry<String, String> e : getResponseAttributes(con, system, response).entrySet())
		{
			el = doc.createElement(e.getKey());
			rootNode.appendChild(el);
			el.setTextContent(e.getValue());
		}

		// 150 is only the initial buffer size; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(150);
		XMLUtils.serializeXML(doc, out, getEncoding());
		return out.toByteArray();
	}

	/**
	 * One payment per line, matched in multiline mode so ^ and $ apply to each line. The groups
	 * are the transaction id, then the date and time made of digits, dots, colons and tabs, then
	 * the account, then a trailing decimal sum.
	 */
	protected static final Pattern patPayment = Pattern.compile("^(\\d+)\\t([\\d+\\.:\\t]+)\\t(.+)\\t(\\d+\\.*\\d*)$",
		Pattern.MULTILINE);

	@Override
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file)
	{
		List<MPSPayment> result = new ArrayList<MPSPayment>();
		Matcher match = patPayment.matcher(file);
		MPSPayment payment;
		int type;
		while (match.find())
		{
			payment = new MPSPayment();
			// An unparseable transaction id becomes 0.
			payment.setTransId(Utils.parseLong(match.group(1), 0));
			// Group 2 is read as day.month.year, then a tab, then hours:minutes:seconds.
			payment.setTime(TimeUtils.parseDate(match.group(2), "dd.MM.yyyy\tHH:mm:ss"));

			String number = match.group(3);
			// Applies the same "N_number" prefix rule as parseRequest, while the raw number keeps
			// the full string.
			if (system.osmpPrefix && number != null && number.length() > 1 &&
				'_' == number.charAt(1) && Character.isDigit(type = number.charAt(0)))
			{
				payment.setType(Character.getNumericValue(type));
				payment.setNumber(number.substring(2));
			}
			else
				payment.setNumber(number);
			payment.setRawNumber(number);
			payment.setSumm(Utils.parseBigDecimal(match.group(4), BigDecimal.ZERO));
			// Every line that matches is treated as a completed payment.
			payment.setStatus(PAYMENT_PAYED);

			result.add(payment);
		}
		return result;
	}

	@Override
	public String getEncoding()
	{
		// Used by getResponse to serialize the XML reply.
		return "UTF-8";
	}
}
