/*
 * Serves an OSMP-style payment gateway: it reads check and pay requests from HTTP parameters whose
 * names are configurable, validates them, then either looks up a contract or records a payment,
 * and writes the outcome as an XML document. processRequest drives the flow as parseRequest, then
 * checkValid, then the action branch; any MPSException is turned into a result code by
 * processError, and getResponse runs on every path, errors included. getPaymentListFromFile reads
 * a registry file into payments using a line regex. The nested subclasses change the parameter and
 * element names, the output encoding or the file layout.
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

class GenericOSMPPaymentManager extends OSMPAbstractPaymentManager {

	/**
	 * Format of the nameTxnDate parameter: 14 digits running from year down to second, with no
	 * separators.
	 */
	protected static final String TIMEPATTERN = "yyyyMMddHHmmss";

	/**
	 * Names of the request parameters to read; a null constructor argument selects the default
	 * named there.
	 */
	protected final String nameCommand;
	protected final String nameAccount;
	protected final String nameTxnID;
	protected final String nameTxnDate;
	
	/**
	 * Element names used in the XML response for the gateway's transaction id and for the local
	 * payment id.
	 */
	protected final String resultTxnID;
	protected final String resultPrvTxnID;

	/**
	 * Values written into the response's result element; processError picks among these.
	 */
	protected class ErrorCode {
		protected static final int ANSWER_SUCCESS = 0;
		protected static final int ANSWER_TEMPORALY_ERROR = 1;
		protected static final int ANSWER_ERR_CONTRACT_ID = 4;
		protected static final int ANSWER_ERR_CONTRACT_NOT_FOUND = 5;
		protected static final int ANSWER_ERR_RESTRICT = 7;
		protected static final int ANSWER_ERR_OFF = 8;
		protected static final int ANSWER_ERR_CONTRACT_NOT_ACTIVE = 79;
		protected static final int ANSWER_ERR_SUMM_TOOSMALL = 241;
		protected static final int ANSWER_ERR_SUMM_TOOBIG = 242;
		protected static final int ANSWER_ERR_PAYMENT_DONT_KNOWN = 243;
		protected static final int ANSWER_ERR_UNKNOWN = 300;
	}

	GenericOSMPPaymentManager(String nameCommand, String nameAccount, String nameTxnID, String nameTxnDate, String resultTxnID, String resultPrvTxnID) {
		this.nameCommand = (nameCommand != null) ? nameCommand : "command";
		this.nameAccount = (nameAccount != null) ? nameAccount : "account";
		this.nameTxnID = (nameTxnID != null) ? nameTxnID : "txn_id";
	    this.nameTxnDate = (nameTxnDate != null) ? nameTxnDate : "txn_date";
	    this.resultTxnID = (resultTxnID != null) ? resultTxnID : "txn_id";
	    this.resultPrvTxnID = (resultPrvTxnID != null) ? resultPrvTxnID : "prv_txn";
	}

	@Override
	protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest) {
		MPSResponse response = new MPSResponse();
		// Starts as success; processError and the cancelled-payment branch overwrite it.
		response.result = ErrorCode.ANSWER_SUCCESS;
		try {
			// A missing or switched-off system goes through processError as ERROR_MPS_ISOFF, which
			// gives result 8.
			if(system == null || !system.mode) throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");

			MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
			// Action and transId are copied before validation, so a failed request still echoes
			// the gateway's transaction id back.
			response.action = request.action;
			response.transId = request.transId;

			checkValid(system, request, con);

			switch(request.action) {
			case ACTION_CHECK:
			{
				Contract contract = actionCheck(request);
				response.message = getComment(conf, con, contract);
				response.contract = contract;
				break;
			}
			case ACTION_PAY:
			case ACTION_PAY_ON_CHECK:
			{
				// With extDontCheckTransId set, no lookup is done, so every pay request adds a new
				// payment, even a repeated one.
				MPSPayment payment = system.extDontCheckTransId ? null : getPaymentByTransId(con, mid, mpsId, request.transId, request.time);
				// A transaction id that is already stored but no longer PAYMENT_PAYED is refused
				// with 300 rather than re-added.
				if(payment!=null && payment.getStatus()!=PAYMENT_PAYED) {
					response.result = ErrorCode.ANSWER_ERR_UNKNOWN;
					response.message = "Платеж есть в базе, но был отменен";
					break;
				}
				if(payment==null) {
					// Contract lookup and the time check run before addPayment, so an exception
					// from either leaves no payment added.
					Contract contract = actionCheck(request);
					checkTime(request);
					payment = addPayment(con, mid, mpsId, system, contract.getID(), request.time, request.summ, request.transId, request.rawNumber, request.type);
					response.contract = contract;
					response.message = new StringBuilder("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
				} else {
					// For a repeated request the stored payment is reported; if its contract is
					// not found, no comment is sent.
					Contract contract = new ContractManager(con).getContractByID(payment.getCid());
					response.contract = contract;
					if(contract != null) response.message = new StringBuilder("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
				}
				// Id, sum and local time come from the stored payment, not from the request.
				response.id = payment.getId();
				response.summ = payment.getSumm();
				response.localTime = payment.getLocalTime();
				break;
			}
			}
		} catch(MPSException ex) {
			processError(ex, response);
		} catch(Exception e) {
			// Any unexpected exception becomes a generic server error, result 300.
			processError(new MPSException(ERROR_MPS_SERVER), response);
			e.printStackTrace();
		}
		// Called even after errors, when system may be null; getResponse checks for that.
		return getResponse(con, system, response);
	}
	
	@Override
	protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request) {
		MPSRequest req = new MPSRequest(con, mid, mpsId, request, system);
		
		// Any command other than "check" or "pay" leaves action at its int default of 0.
		String actionString = request.getParameter(nameCommand);
		if("check".equals(actionString)) req.action = MPSRequest.ACTION_CHECK;
		else if("pay".equals(actionString)) req.action = MPSRequest.ACTION_PAYMENT;
		
		req.rawNumber = request.getParameter(nameAccount);
		// optional "<digit>_" prefix carries the payment type
		int type;
		// Example with osmpPrefix on: "3_12345" gives type 3 and number "12345"; "12345" stays
		// whole with type 0.
		if(system.osmpPrefix && req.rawNumber!=null && req.rawNumber.length()>1 && req.rawNumber.charAt(1)=='_' && Character.isDigit(type=req.rawNumber.charAt(0))) {
			req.type = Character.getNumericValue(type);
			req.number = req.rawNumber.substring(2);
		} else {
			req.number = req.rawNumber;
			req.type = 0;
		}
		
		req.summ = Utils.parseBigDecimal(request.getParameter("sum"), BigDecimal.ZERO);

		req.transId = parseBigInteger(request.getParameter(nameTxnID));
		
		// Null when absent or unparseable; checkValid requires it only for payments.
		req.time = TimeUtils.parseDate(request.getParameter(nameTxnDate), TIMEPATTERN);

		return req;
	}

	@Override
	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException {
		switch(req.action) {
		case MPSRequest.ACTION_CHECK:
		{
			// A check needs a number, a transaction id above zero and a sum above zero, and the
			// sum test is skipped when extDontCheckSum is set.
			if( req.number==null || req.number.length()<=0 || req.summ==null || 
				(system.extDontCheckSum!=true && req.summ.compareTo(BigDecimal.ZERO)<=0 ) || 
				req.transId==null || req.transId.compareTo(BigInteger.ZERO)<=0 )
					throw new MPSException(ERROR_MPS_REQUEST);
			// The pattern must match the whole number after the prefix is stripped.
			if(system.numberPattern!=null && !system.numberPattern.matcher(req.number).matches())
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
			break;
		}
		case MPSRequest.ACTION_PAYMENT:
		{
			// Same rules as for a check, plus a parsed transaction date.
			if( req.number==null || req.number.length()<=0 || req.summ==null || 
				(system.extDontCheckSum!=true && req.summ.compareTo(BigDecimal.ZERO)<=0 ) || 
				req.transId==null || req.transId.compareTo(BigInteger.ZERO)<=0 || req.time==null)
					throw new MPSException(ERROR_MPS_REQUEST);
			if(system.numberPattern!=null && !system.numberPattern.matcher(req.number).matches())
					throw new MPSException(ERROR_MPS_NUMBER_PATTERN);
		}
		}
		// Runs after the local checks and for every action, including unrecognised ones.
		super.checkValid(system, req, con);
	}

	// maps internal error codes to OSMP result codes
	@Override
	protected void processError(MPSException ex, MPSResponse response) {
		// Messages taken from ex.message are null when the exception was built without text, and
		// then no comment element is written.
		switch(ex.error){
		case ERROR_MPS_SERVER:
			response.result=ErrorCode.ANSWER_ERR_UNKNOWN;
			response.message="Внутренняя ошибка сервера биллинга";
			break;
		case ERROR_MPS_REQUEST:
			response.result=ErrorCode.ANSWER_ERR_UNKNOWN;
			response.message="Ошибка запроса";
			break;
		case ERROR_MPS_CONTRACT_NOTFOUND:
			response.result=ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
			response.message=ex.message;
			break;
		case ERROR_MPS_PAY_EXIST:
			response.result=ErrorCode.ANSWER_ERR_UNKNOWN;
			response.message=ex.message;
			break;
		case ERROR_MPS_DATE:
			response.result=ErrorCode.ANSWER_ERR_UNKNOWN;
			response.message=ex.message;
			break;
		case ERROR_MPS_SUMM_TOOSMALLORBIG:
			response.result=ErrorCode.ANSWER_ERR_SUMM_TOOBIG;
			response.message="Неправильная сумма";
			break;
		case ERROR_MPS_ISOFF:
			response.result=ErrorCode.ANSWER_ERR_OFF;
			response.message=ex.message;
			break;
		case ERROR_MPS_NUMBER_PATTERN:
			response.result=ErrorCode.ANSWER_ERR_CONTRACT_ID;
			response.message=ex.message;
			break;
		case ERROR_MPS_OUT_OF_MONEY:
			response.result=ErrorCode.ANSWER_ERR_RESTRICT;
			response.message=ex.message;
			break;

		// Other codes leave result and message as they were.
		default:
			break;
		}
	}

	protected Pattern getFilePattern() {
		// One payment per line, fields separated by tabs: group 1 is the transaction id, group 2
		// the date and time (which itself holds a tab), group 3 the account, group 4 the sum;
		// MULTILINE anchors ^ and $ at each line.
		return Pattern.compile("^(\\d+)\\t([\\d+\\.:\\t]+)\\t(.+)\\t(\\d+\\.*\\d*)$",Pattern.MULTILINE);
	}
	protected String getFileTimePattern() {
		// The tab matches the tab inside group 2 of getFilePattern.
		return "dd.MM.yyyy\tHH:mm:ss";
	}

	@Override
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file) {
		List<MPSPayment> result=new ArrayList<MPSPayment>();
		Pattern pattern = getFilePattern();
		Matcher match = pattern.matcher(file);
		// Lines that don't match are skipped without notice; each match becomes a payment marked
		// as paid.
		while (match.find()) {
			MPSPayment payment = new MPSPayment();
			// A transaction id that can't be parsed is stored as "0".
			payment.setTransId(Utils.parseLong(match.group(1), 0L));
			payment.setTime(TimeUtils.parseDate(match.group(2), getFileTimePattern()));
			String number = match.group(3); int type;
			// Same digit-prefix rule as parseRequest; when there is no prefix, type keeps its
			// default of 0.
			if(system.osmpPrefix && number!=null && number.length()>1 && number.charAt(1)=='_' && Character.isDigit(type=number.charAt(0))) {
				payment.setType(Character.getNumericValue(type));
				payment.setNumber(number.substring(2));
			} else {
				payment.setNumber(number);
			}
			// The raw number keeps the prefix, e.g. "3_12345".
			payment.setRawNumber(number);
			payment.setSumm(Utils.parseBigDecimal(match.group(4),BigDecimal.ZERO));
			payment.setStatus(PAYMENT_PAYED);
			result.add(payment);
		}
		return result;
	}

	@Override
	public String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response) {
		// Element order: result, transaction id, local id and sum for payments, comment, balance,
		// then extra attributes.
		Document doc = documentBuilder.newDocument();
		Element rootNode = doc.createElement("response");
		doc.appendChild(rootNode);
		Element el = doc.createElement("result");
		rootNode.appendChild(el);
		el.setTextContent(String.valueOf(response.result));
		if(response.transId != null) {
			el = doc.createElement(resultTxnID);
			rootNode.appendChild(el);
			el.setTextContent(String.valueOf(response.transId));
		}
		// The local id and the sum are written only for ACTION_PAYMENT responses.
		if(response.action == MPSRequest.ACTION_PAYMENT) {
			el = doc.createElement(resultPrvTxnID);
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
		// The balance as of now is added only when the system asks for it and both a contract and
		// a transaction id are known.
		if(system!=null && system.extAddBalanceInfo && response.contract!=null && response.transId!=null) {
			BigDecimal balance = (new BalanceUtils(con)).getBalance(new Date(), response.contract.getID());
			el = doc.createElement("account_balance");
			rootNode.appendChild(el);
			el.setTextContent(Utils.formatCost(balance));
		}
		// Each extra key/value pair from getResponseAttributes becomes one more child element.
		for (Map.Entry<String, String> e : getResponseAttributes(con, system, response).entrySet()) {
			el = doc.createElement(e.getKey());
			rootNode.appendChild(el);
			el.setTextContent(e.getValue());
		}
		// 150 is only the initial buffer size; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(150);
		XMLUtils.serialize(doc, out, getEncoding());
		return out.toByteArray();
	}

	/**
	 * Uses the ERC parameter and element names and encodes responses in koi8-r.
	 */
	static class ERCPaymentManager extends GenericOSMPPaymentManager {
		public ERCPaymentManager() {
			super("sub","user","payment_id","transaction_date","erc_payment_id","tk_ural_id");
		}
		@Override
		public String getEncoding() {
			return "koi8-r";
		}
	}

	/**
	 * Keeps the default names but reads registry files whose fields are separated by single spaces
	 * instead of tabs.
	 */
	static class MGPEPaymentManager extends GenericOSMPPaymentManager {
		public MGPEPaymentManager() {
			super(null,null,null,null,null,null);
		}
		@Override
		protected Pattern getFilePattern() {
			return Pattern.compile("^(\\d+) ([\\d+\\.: ]+) (.+) (\\d+\\.*\\d*)$",Pattern.MULTILINE);
		}
		@Override
		protected String getFileTimePattern() {
			return "dd.MM.yyyy HH:mm:ss";
		}
	}
}
