/*
 * Serves a payment provider's two-step HTTP protocol and reads its tab-separated payment listings.
 * processRequest parses the parameters and verifies their digest in parseRequest, validates them
 * in checkValid, then either prepares a payment for a contract (check) or executes a prepared one
 * (pay), both found by the provider's pt_id. Any MPSException is turned by processError into a
 * numeric code and message on the shared MPSResponse. getResponse renders that response as signed
 * XML in windows-1251. getPaymentListFromFile turns each matching line of a listing into a paid
 * MPSPayment.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.mps.MPSExecuter;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

final class XPlatPaymentManager extends MPSPaymentManager {
	private static final String TIMEPATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String encoding = "windows-1251";

	/**
	 * Numeric codes written to the code attribute of the error element; processError chooses among
	 * them.
	 */
	private class ErrorCode {
		private static final int ANSWER_SUCCESS = 0;
		private static final int ANSWER_ERR_REQUEST = 10;
		private static final int ANSWER_ERR_HASH = 20;
		protected static final int ANSWER_ERR_NOT_VALID_PTID = 50;
		private static final int ANSWER_ERR_CONTRACT_NOT_FOUND = 90;
		private static final int ANSWER_ERR_UNKNOWN = 100;
		private static final int ANSWER_ERR_SERVER = 100;
		private static final int ANSWER_ERR_PAYMENT = 220;
	}

	@Override
	protected byte[] processRequest(Connection con, int mid, int mpsId,
			Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest) {

		// Starts as success; only processError or the unknown-id branch below change it, so a run
		// without errors answers code 0.
		MPSResponse response = new MPSResponse();
		response.result = ErrorCode.ANSWER_SUCCESS;
		try {
			// system.mode must be true for the service to answer; otherwise the request is refused
			// before any parameter is read.
			if (system == null || system.mode != true) {
				throw new MPSException(ERROR_MPS_ISOFF,
						"Сервис временно не работает");
			}
			// parseRequest rejects a bad digest before checkValid and the payment lookups run.
			MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);

			Contract contract;
			MPSPayment payment;
			checkValid(system, request, con);

			// Copied before the switch so pt_id is echoed even when a later step throws.
			response.action = request.action;
			response.transId = request.transId;

			// 1 - проверка и подготовка платежа, 2 - проведение подготовленного платежа
			switch (request.action) {
			case ACTION_CHECK:
				contract = actionCheck(request);

				payment = getPaymentByTransId(con, mid, mpsId, request.transId,
						new Date());
				// A repeated check for the same pt_id reuses the unpaid prepared payment and
				// returns its id instead of preparing a second one; an already paid one is
				// refused.
				if (payment != null) {
					if (payment.getStatus() != PAYMENT_NOT_PAYED)
						throw new MPSException(ERROR_MPS_PAY_EXIST,
								"Платеж с данным идентификатором уже проведен");
					response.id = payment.getId();
					break;
				}

				payment = preparePayment(con, mid, mpsId, contract.getID(),
						request.time, request.summ, request.transId,
						request.rawNumber, request.type);
				response.id = payment.getId();
				break;
			case ACTION_PAY:
				payment = getPaymentByTransId(con, mid, mpsId, request.transId,
						new Date());
				// An unknown pt_id is answered with a code rather than an exception, so
				// processError is not involved.
				if (payment == null) {
					response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
					response.message = "Указан несуществующий идентификатор платежа";
					break;
				}

				contract = new ContractManager(con).getContractByID(payment
						.getCid());
				// Only an unpaid payment is executed; a pay request for an already executed
				// payment just reports its id and comment again, so a retry does not execute it
				// twice.
				if (payment.getStatus() == PAYMENT_NOT_PAYED) {
					if (contract == null) {
						throw new MPSException(ERROR_MPS_CONTRACT_NOTFOUND,
								"Договор не найден");
					}
					// The time checked is the one stored at preparation, since a pay request
					// carries no post_date.
					request.time = payment.getTime();
					checkTime(request);
					payment = executePreparedPayment(con, mid, system, payment,
							system.title);
				}
				response.id = payment.getId();
				response.message = "Платеж принят на: "
						+ getComment(conf, con, contract);
				break;
			}
		} catch (MPSException ex) {
			processError(ex, response);
		} catch (Exception e) {
			processError(new MPSException(ERROR_MPS_SERVER), response);
			e.printStackTrace();
		}

		return getResponse(con, system, response);
	}

	@Override
	protected MPSRequest parseRequest(Connection con, int mid, int mpsId,
			Conf.MPSSystem system, HttpServletRequest request) throws MPSException {
		MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);

		req.number = request.getParameter("account");
		req.rawNumber = req.number;

		req.type = Utils.parseInt(request.getParameter("type"), -1);

		String summString = request.getParameter("amount");
		req.summ = Utils.parseBigDecimal(summString, BigDecimal.ZERO);

		req.transId = parseBigInteger(request.getParameter("pt_id"));
		String timeString = request.getParameter("post_date");
		req.time = TimeUtils.parseDate(timeString, TIMEPATTERN);

		String reqHash = request.getParameter("md5_digest");

		// The action is inferred rather than sent: a request with no parseable post_date and a
		// missing or zero amount is a pay, for example one carrying only pt_id and md5_digest;
		// anything else is a check.
		if ((req.time == null) && ((req.summ == null) || (req.summ.compareTo(BigDecimal.ZERO) == 0)))
			req.action = ACTION_PAY;
		else
			req.action = ACTION_CHECK;

		switch (req.action) {
		case ACTION_CHECK:
			// The check digest is computed over the raw parameter strings as received (amount and
			// post_date unparsed) plus the secret, with type appended only when it parsed to zero
			// or more.
			StringBuilder sb = new StringBuilder(20);
			sb.append(req.transId);
			sb.append(summString);
			sb.append(timeString);
			sb.append(req.number);
			if (req.type >= 0)
				sb.append(req.type);
			sb.append(system.secret);
			String hash = Utils.getDigest(sb.toString(),
					MPSExecuter.encoding);
			if (!hash.equalsIgnoreCase(reqHash))
				throw new MPSException(ERROR_MPS_HASH);
			break;
		// The pay digest covers only pt_id and the secret.
		case ACTION_PAY:
			sb = new StringBuilder(20);
			sb.append(req.transId);
			sb.append(system.secret);
			hash = Utils.getDigest(sb.toString(),
					MPSExecuter.encoding);
			if (!hash.equalsIgnoreCase(reqHash))
				throw new MPSException(ERROR_MPS_HASH);
			break;
		}
		return req;
	}

	@Override
	protected void processError(MPSException ex, MPSResponse response) {
		// Error kinds not listed here leave the result and message unchanged.
		switch (ex.error) {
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
			response.result = ErrorCode.ANSWER_ERR_PAYMENT;
			response.message = ex.message;
			break;
		case ERROR_MPS_DATE:
			response.result = ErrorCode.ANSWER_ERR_SERVER;
			response.message = ex.message;
			break;
		case ERROR_MPS_SUMM_TOOSMALLORBIG:
			response.result = ErrorCode.ANSWER_ERR_SERVER;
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
			response.result = ErrorCode.ANSWER_ERR_SERVER;
			response.message = ex.message;
			break;
		}
	}

	@Override
	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con)
			throws MPSException {
		// Check needs a non-empty account, an amount that is positive unless extDontCheckSum is
		// set, and a positive pt_id; pay needs only a positive pt_id; the base class checks run
		// after these.
		switch (req.action) {
		case ACTION_CHECK:
			if ((req.number == null) || (req.number.length() <= 0)
					|| (req.summ == null)
					|| (!system.extDontCheckSum && (req.summ.compareTo(BigDecimal.ZERO) <= 0))
					|| (req.transId == null)
					|| (req.transId.compareTo(BigInteger.ZERO) <= 0))
				throw new MPSException(ERROR_MPS_REQUEST);
			break;
		case ACTION_PAY:
			if ((req.transId == null)
					|| (req.transId.compareTo(BigInteger.ZERO) <= 0))
				throw new MPSException(ERROR_MPS_REQUEST);
			break;
		}
		super.checkValid(system, req, con);
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	/**
	 * DOTALL lets the group span lines, so the signed text is everything inside the serialized
	 * response element.
	 */
	final private static Pattern responsePattern = Pattern.compile(
			"<response>(.*)</response>", Pattern.DOTALL);

	@Override
	protected byte[] getResponse(Connection con, Conf.MPSSystem system,
			MPSResponse response) {
		Document doc = documentBuilder.newDocument();

		Element rootNodeXml = doc.createElement("xml");
		doc.appendChild(rootNodeXml);

		Element rootNode = doc.createElement("response");
		rootNodeXml.appendChild(rootNode);

		Element result = doc.createElement("error");
		rootNode.appendChild(result);
		result.setAttribute("code", String.valueOf(response.result));

		Element el = doc.createElement("pt_id");
		rootNode.appendChild(el);

		el.setTextContent(String.valueOf(response.transId));

		// provider_tran_id is written only for a positive action code; the error element carries
		// the code attribute and, when present, the message as its text.
		if (response.action > 0) {
			el = doc.createElement("provider_tran_id");
			rootNode.appendChild(el);
			el.setTextContent(String.valueOf(response.id));
		}

		if (response.message != null) {
			result.setTextContent(response.message);
		}

		// Serialized once just to obtain the exact text to sign; md5_digest is then added as a
		// sibling of response under xml, so the second serialization leaves the signed part
		// unchanged.
		StringWriter sw = new StringWriter(150);
		XMLUtils.serializeXML(doc, sw, encoding);

		Matcher m = responsePattern.matcher(sw.toString());
		// No digest is added when processRequest was called without a system.
		if (system != null && m.find()) {
			final String hash = Utils.getDigest(m.group(1) + system.secretResponse, encoding);
			Element md5Hash = doc.createElement("md5_digest");
			rootNodeXml.appendChild(md5Hash);

			md5Hash.setTextContent(hash);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(150);
		XMLUtils.serialize(doc, out, getEncoding());
		return out.toByteArray();
	}

	/**
	 * Groups per line: 1 pt_id, 2 amount, 3 account, 4 time, 5 payment id; MULTILINE makes ^ and $
	 * match at each line of the file.
	 */
	final private static String strPayment = "^(\\d+)\\t(\\d+\\.*\\d*)\\t(.+)\\t([\\d+\\.: -]+)\\t(.+)$";
	protected static final Pattern patPayment = Pattern
			.compile(strPayment, Pattern.MULTILINE);

	@Override
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system,
			String file) {
		List<MPSPayment> result = new ArrayList<MPSPayment>();
		MPSPayment payment;
		Matcher match = patPayment.matcher(file);
		Date time;
		int type;
		while (match.find()) {
			payment = new MPSPayment();
			payment.setId(Utils.parseInt(match.group(5), 0));
			payment.setTransId(Utils.parseLong(match.group(1), 0));
			// Time is tried as dd.MM.yyyy HH:mm:ss first, then as yyyy-MM-dd HH:mm:ss.SSS; the raw
			// text and the second result are printed to standard output when the first attempt
			// fails.
			time = TimeUtils.parseDate(match.group(4), "dd.MM.yyyy HH:mm:ss");
			if (time == null) {
				System.out.println(match.group(4)); 
				
				time = TimeUtils.parseDate(match.group(4), "yyyy-MM-dd HH:mm:ss.SSS");
				System.out.println(time);
			}
			payment.setTime(time);
			
			// Номер может начинаться с цифры типа и подчёркивания ("N_"), такой префикс отрезается
			String number = match.group(3);
			// With osmpPrefix on, an account such as 3_12345 yields type 3 and number 12345; the
			// raw number keeps the full text either way.
			if (system.osmpPrefix &&
					(number != null) && (number.length() > 1)
					&& (number.charAt(1) == '_') && Character.isDigit(type = number.charAt(0))) {
				payment.setType(Character.getNumericValue(type));
				payment.setNumber(number.substring(2));
			} else
				payment.setNumber(number);
						
			payment.setRawNumber(number);
			payment.setSumm(Utils.parseBigDecimal(match.group(2), BigDecimal.ZERO));
			// Every matched line is recorded as paid.
			payment.setStatus(PAYMENT_PAYED);
			
			result.add(payment);
		}
		return result;
	}
	
	/**
	 * Prints whether a sample line matches a variant of the payment pattern whose time field
	 * allows any whitespace but no hyphens.
	 */
	public static void main(String[] args) {
		String line="39110912\t200\t160107\t01.06.07 06:55\t4855";
		final Pattern pattern = Pattern
				.compile("^(\\d+)\\t(\\d+\\.*\\d*)\\t(.+)\\t([\\d+\\.:\\s]+)\\t(.+)$", Pattern.MULTILINE);
		
		System.out.println(pattern.matcher(line).matches()); 
	}
}
