/*
 * Answers payment requests whose data arrives as HTTP query parameters, and replies with an XML
 * <response> document. processRequest drives each request. It stops early when the system is off,
 * then calls parseRequest, checkValid and either a contract check or a payment step. Every failure
 * is turned by processError into a numeric result and message on the same MPSResponse, which
 * getResponse then serialises, so that object is the only state passed between the steps.
 * getPaymentListFromFile separately turns a tab-separated register text into payment records
 * marked as paid.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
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
 * Базовый класс для обработки запросов MPS, получающих данные через параметры запроса.
 * Предназначен для обработки протоколов OSMP и PEGAS.
 */
abstract class OSMPAbstractPaymentManager extends MPSPaymentManager {
	/**
	 * Fourteen digits from year down to seconds, with no separators; txn_date is parsed with it
	 * here, and the Pegas reply formats local_date with it.
	 */
	protected static final String TIMEPATTERN = "yyyyMMddHHmmss";
	
	/**
	 * Numeric codes written into the <result> element; processRequest starts every response at
	 * ANSWER_SUCCESS and processError replaces it on failure.
	 */
	protected class ErrorCode {
		protected static final int ANSWER_SUCCESS = 0;
		protected static final int ANSWER_TEMPORALY_ERROR = 1; // Временная техническая ошибка
		protected static final int ANSWER_ERR_CONTRACT_ID = 4; // Неверный идентификатор абонента (не пройдена проверка checkValid(system, req, con))
		protected static final int ANSWER_ERR_CONTRACT_NOT_FOUND = 5; // контракт не найден
		protected static final int ANSWER_ERR_RESTRICT = 7; // блокирован
		protected static final int ANSWER_ERR_OFF = 8; // сервис временно не работает
		protected static final int ANSWER_ERR_CONTRACT_NOT_ACTIVE = 79; // Код ошибки в случае если клиент выключен (terminated)
		protected static final int ANSWER_ERR_SUMM_TOOSMALL = 241; // сумма платежа слишком мала
		protected static final int ANSWER_ERR_SUMM_TOOBIG = 242; // сумма платежа слишком велика
		protected static final int ANSWER_ERR_PAYMENT_DONT_KNOWN = 243; // ошибка проведения платежа в прикладной ИС
		protected static final int ANSWER_ERR_UNKNOWN = 300; // ошибка с неопределенным кодом
	}	

	@Override
	protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest) {
		MPSResponse response = new MPSResponse();
		response.result = ErrorCode.ANSWER_SUCCESS;
		
		try {
			// A missing or disabled system configuration stops before parsing; processError maps
			// the resulting ERROR_MPS_ISOFF to code 8 with the given message.
			if(system == null || !system.mode) {
				throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");
			}
			
			MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
			// Action and transaction id are copied before checkValid runs, so a request rejected
			// by validation still echoes its txn_id back in osmp_txn_id.
			response.action = request.action;
			response.transId = request.transId;
			checkValid(system, request, con);
			
			switch(request.action) {
				case ACTION_CHECK: {
					Contract contract = actionCheck(request);
					response.message = getComment(conf, con, contract);
					response.contract = contract;
				}
				break;
				
				case ACTION_PAY:
				case ACTION_PAY_ON_CHECK: {
					// With extDontCheckTransId the duplicate lookup is skipped and every pay
					// request adds a new payment; otherwise a repeated txn_id finds the stored
					// payment.
					MPSPayment payment = system.extDontCheckTransId	? null : getPaymentByTransId(con, mid, mpsId, request.transId, request.time);
					
					// A stored payment not in PAYED status ends the case with code 300; the break
					// leaves the switch, so id, summ and localTime stay unset.
					if(payment != null && payment.getStatus() != PAYMENT_PAYED) {//Платеж лежит в базе, но был отменен.
						response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
						response.message = "Платеж есть в базе, но был отменен";
						break;
					}
					else if(payment == null) {
						// The contract is resolved and the time checked before addPayment, so a
						// failure in either throws before anything is stored.
						Contract contract = actionCheck(request);
						checkTime(request);
						payment = addPayment(con, mid, mpsId, system, contract.getID(), request.time, request.summ, request.transId, request.rawNumber, request.type);
						response.contract = contract;
						response.message = new StringBuilder().append("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
					}
					else {
						// For a repeated request on a paid transaction, the stored payment's id,
						// sum and time are returned, and the comment is added only when its
						// contract still loads.
						Contract contract = new ContractManager(con).getContractByID(payment.getCid());
						response.contract = contract;
						if(contract != null) {
							response.message = new StringBuilder().append("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
						}
					}
					
					// Both the new and the repeated path leave payment non-null here.
					response.id = payment.getId();
					response.summ = payment.getSumm();
					response.localTime = payment.getLocalTime();
				}
				break;
				
				default:
					break;
			}
		} catch(MPSException ex) { // Обрабатываемые ошибки уровня протокола
			processError(ex, response);
		} catch(Exception e) { // Обрабатываемые ошибки уровня исключений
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
		Element el;
		el = doc.createElement("result");
		rootNode.appendChild(el);
		el.setTextContent(String.valueOf(response.result));
		if(response.transId != null) {
			el = doc.createElement("osmp_txn_id");
			rootNode.appendChild(el);
			el.setTextContent(String.valueOf(response.transId));
		}
		// Only ACTION_PAY gets prv_txn and sum; other actions, including ACTION_PAY_ON_CHECK,
		// carry just result, txn id and comment.
		if(response.action == ACTION_PAY) {
			el = doc.createElement("prv_txn");
			rootNode.appendChild(el);
			el.setTextContent(String.valueOf(response.id));
			el = doc.createElement("sum");
			rootNode.appendChild(el);
			el.setTextContent(Utils.formatCost(response.summ));
		}
		if(response.message != null) {
			el = doc.createElement("comment");
			rootNode.appendChild(el);
			el.setTextContent(response.message);
		}
		// The balance is read at the current moment, and only when the system enables
		// extAddBalanceInfo and both a contract and a txn id are set on the response.
		if(system != null && system.extAddBalanceInfo && response.contract != null && response.transId != null) {
			BigDecimal balance =  new BalanceUtils(con).getBalance(new Date(), response.contract.getID());
			el = doc.createElement("account_balance");
			rootNode.appendChild(el);
			el.setTextContent(Utils.formatCost(balance));
		}
		
		//Добавляем дополнительные тэги.
		for(Map.Entry<String, String> e : getResponseAttributes(con, system, response).entrySet()) {
			el = doc.createElement(e.getKey());
			rootNode.appendChild(el);
			el.setTextContent(e.getValue());
		}
		
		// 150 bytes is only the initial buffer size; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(150);
		XMLUtils.serialize(doc, out, getEncoding());
		return out.toByteArray();
	}
	
	@Override
	protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request) {
		MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);
		String actionString = request.getParameter("command");
		// Only "check" and "pay" set an action; any other or missing command leaves the action as
		// the MPSRequest constructor set it.
		if("check".equals(actionString)) {
			req.action = ACTION_CHECK;
		}
		else if("pay".equals(actionString)) {
			req.action = ACTION_PAY;
		}
		// rawNumber keeps any type prefix and is what addPayment stores.
		req.rawNumber = request.getParameter("account");
		int type;
		// номер вида "<цифра>_<счет>": цифра задает тип платежа
		if(system.osmpPrefix && req.rawNumber != null && req.rawNumber.length() > 1 && req.rawNumber.charAt(1) == '_' && Character.isDigit(type = req.rawNumber.charAt(0))) {
			req.type = Character.getNumericValue(type);
			req.number = req.rawNumber.substring(2);
		}
		else {
			req.number = req.rawNumber;
			req.type = Utils.parseInt(request.getParameter("pay_type"), 0);
		}

		// A missing sum falls back to zero, which checkValid rejects unless extDontCheckSum is
		// set.
		req.summ = Utils.parseBigDecimal(request.getParameter("sum"), BigDecimal.ZERO);
		req.transId = parseBigInteger(request.getParameter("txn_id"));
		req.time = TimeUtils.parseDate(request.getParameter("txn_date"), TIMEPATTERN);
		
		return req;
	}
	
	@Override
	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException {
		switch(req.action) {
			case ACTION_CHECK:
				// A check needs a non-empty number, a positive txn_id and a sum that is present
				// and, unless extDontCheckSum, above zero; for example sum=0 with the flag off
				// throws ERROR_MPS_REQUEST, reported as code 300.
				if(req.number == null || req.number.length() <= 0 || req.summ == null || (!system.extDontCheckSum && req.summ.compareTo(BigDecimal.ZERO) <= 0) || req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0) {
					throw new MPSException(ERROR_MPS_REQUEST);
				}
				else if(system.numberPattern != null && !system.numberPattern.matcher(req.number).matches()) {
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
				}
				break;
			case ACTION_PAY:
				// Pay adds one rule to the check rules: the transaction time must be present.
				if(req.number == null || req.number.length() <= 0 || req.summ == null || (!system.extDontCheckSum && req.summ.compareTo(BigDecimal.ZERO) <= 0) || req.transId == null || req.transId.compareTo(BigInteger.ZERO) <= 0 || req.time == null) {
					throw new MPSException(ERROR_MPS_REQUEST);
				}
				else if(system.numberPattern != null && !system.numberPattern.matcher(req.number).matches()) {
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
				}
				break;
			default:
				break;
		}
		
		// The base class's shared checks run only after these protocol checks pass.
		super.checkValid(system, req, con);
	}
	
	@Override
	protected void processError(MPSException ex, MPSResponse response) {
		// Request, server, duplicate-payment and date errors all become code 300, and amount
		// errors in either direction become 242; kinds not listed leave result and message
		// unchanged.
		switch(ex.error) {
			case ERROR_MPS_SERVER:
				response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
				response.message = "Внутренняя ошибка сервера биллинга"; 
				break;
				
			case ERROR_MPS_REQUEST:
				response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
				response.message = "Ошибка запроса";
				break;
				
			case ERROR_MPS_CONTRACT_NOTFOUND:
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
				response.message = ex.message;
				break;
				
			case ERROR_MPS_PAY_EXIST:
				response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
				response.message = ex.message;
				break;
				
			case ERROR_MPS_DATE:
				response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
				response.message = ex.message;
				break;
				
			case ERROR_MPS_SUMM_TOOSMALLORBIG:
				response.result = ErrorCode.ANSWER_ERR_SUMM_TOOBIG;
				response.message = "Неправильная сумма";
				break;
				
			case ERROR_MPS_ISOFF:
				response.result = ErrorCode.ANSWER_ERR_OFF;
				response.message = ex.message;
				break;
				
			case ERROR_MPS_NUMBER_PATTERN:
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_ID;
				response.message = ex.message;
				break;
				
			case ERROR_MPS_OUT_OF_MONEY:
				response.result = ErrorCode.ANSWER_ERR_RESTRICT;
				response.message = ex.message;
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Each register line is transaction id, date and time (digits, dots, colons, tabs), account
	 * and sum, all tab-separated, and MULTILINE anchors ^ and $ to each line; for example
	 * "77<TAB><date><TAB><time><TAB>3_1001<TAB>250.50" with osmpPrefix gives transId 77, type 3,
	 * number "1001" and sum 250.50.
	 */
	protected static final Pattern patPayment = Pattern.compile("^(\\d+)\\t([\\d+\\.:\\t]+)\\t(.+)\\t(\\d+\\.*\\d*)$", Pattern.MULTILINE);

	@Override
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file) {
		List<MPSPayment> result = new ArrayList<>();
		
		Matcher match = patPayment.matcher(file);
		
		// Lines that do not fit the pattern are skipped without error, and every payment found is
		// marked PAYED.
		while(match.find()) {
			MPSPayment payment = new MPSPayment();
			// An id that does not parse as a long becomes 0.
			payment.setTransId(Utils.parseLong(match.group(1), 0L));
			// The date and time columns are parsed as one value, so the tab between them is part
			// of the format.
			payment.setTime(TimeUtils.parseDate(match.group(2), "dd.MM.yyyy\tHH:mm:ss"));
			String number = match.group(3);
			int type;
			if(system.osmpPrefix && number != null && number.length() > 1 && number.charAt(1) == '_' && Character.isDigit(type = number.charAt(0))) {
				payment.setType(Character.getNumericValue(type));
				payment.setNumber(number.substring(2));
			}
			else {
				// Without a prefix no type is set here, unlike parseRequest, which falls back to
				// pay_type.
				payment.setNumber(number);
			}
			
			payment.setRawNumber(number);
			payment.setSumm(Utils.parseBigDecimal(match.group(4), BigDecimal.ZERO));
			payment.setStatus(PAYMENT_PAYED);
			
			result.add(payment);
		}
		
		return result;
	}
	
	@Override
	public String getEncoding() {
		return "UTF-8";
	}
}
