/*
 * Handles a signed XML protocol in which the request's XML parameter holds a <data> block and a
 * hex MD5withRSA signature, and the reply is built the same way. processRequest runs parseRequest,
 * which verifies the signature against system.publicKey before reading any field, and then runs
 * checkValid and a check or pay step. processError turns failures into this class's own result
 * codes. getResponse signs exactly the bytes of the data block it writes, with the private key
 * given to the constructor.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.xerces.impl.dv.util.HexBin;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Обработка XML-протокола с подписью запросов и ответов (MD5withRSA).
 */
final class OptimaPlusPaymentManager extends MPSPaymentManager {
	/**
	 * Signs every reply in getResponse; it is fixed for each instance.
	 */
	private final PrivateKey privateKey;
	
	/**
	 * Codes written into <result>; they differ from the OSMP codes, so processError here maps to
	 * this set.
	 */
	private class ErrorCode {
		private static final	int ANSWER_SUCCESS = 0;
		private static final	int ANSWER_ERR_HASH = 1;
		private static final	int ANSWER_ERR_CONTRACT_NOT_FOUND = 2;
		private static final	int ANSWER_ERR_SUMM = 3;
		private static final	int ANSWER_ERR_REQUEST = 4;
		private static final	int ANSWER_ERR_BLOCK = 5;
	}

	public OptimaPlusPaymentManager(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public OptimaPlusPaymentManager() {
		this.privateKey = null;
	}

	@Override
	protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request) throws MPSException {
		MPSRequest req = null;
		try{
			req = new MPSRequest(con, mid, mpsId, request, system);
			String xml = request.getParameter("XML");
			// Parsing the whole XML first rejects malformed input, reported as a server error, and
			// gives access to /root/sign.
			Document doc = documentBuilder.parse(new InputSource(new StringReader(xml)));
			
			// The signed text is taken verbatim from the raw string, from the start of <data>
			// through the 7-character closing tag </data>, because the signature covers those
			// exact characters.
			String data = xml.substring(xml.indexOf("<data>"), xml.indexOf("</data>") + 7);
			String reqHash = XMLUtils.selectText(doc, "/root/sign/text()", null);
			
			// Проверить подпись
			try {
				Signature sign = Signature.getInstance("MD5withRSA");
				sign.initVerify(system.publicKey);
				sign.update(data.getBytes("UTF-8"));
				// The signature arrives as hex text and is decoded to raw bytes; a failed
				// verification throws ERROR_MPS_HASH, which becomes code 1.
				byte[] b = HexBin.decode(reqHash);

				if(!sign.verify(b)) {
					throw new MPSException(ERROR_MPS_HASH);
				}
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				throw new MPSException(ERROR_MPS_SERVER);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new MPSException(ERROR_MPS_SERVER);
			}
			// поля читаются из подписанного текста
			doc = documentBuilder.parse(new InputSource(new StringReader("<root>" + data + "</root>")));
			
			// The type element decides the action: "request" is a check, "payment" a payment, and
			// any other value leaves the action as MPSRequest set it.
			String type = XMLUtils.selectText(doc, "/root/data/type/text()");
			
			if(type.equals("request")){
				req.action = ACTION_CHECK;
				req.number = XMLUtils.selectText(doc, "/root/data/number/text()", "");
			} else if(type.equals("payment")) {
				req.action = ACTION_PAY;
				req.number = XMLUtils.selectText(doc, "/root/data/number/text()", "");
				// Only payments carry id, summ and rawNumber; for a check these fields keep
				// whatever MPSRequest set.
				req.transId = parseBigInteger(XMLUtils.selectText(doc, "/root/data/id/text()"));
				req.rawNumber = req.number;
				req.summ = Utils.parseBigDecimal(XMLUtils.selectText(doc, "/root/data/summ/text()"),BigDecimal.ZERO);
			}
			// date and usluga are read for both types, and usluga becomes the payment type, with 0
			// as fallback.
			req.time = TimeUtils.parseDate(XMLUtils.selectText(doc, "/root/data/date/text()", ""), "dd.MM.yyyy HH:mm:ss");
			req.type = Utils.parseInt(XMLUtils.selectText(doc, "/root/data/usluga/text()"), 0);
			
		} catch(MPSException e) {
			throw e;
		} catch(Exception e) {
			throw new MPSException(ERROR_MPS_SERVER);
		}
		return req;
	}
	
	@Override
	protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest httpRequest)  {
		MPSResponse response = new MPSResponse();
		response.result = ErrorCode.ANSWER_SUCCESS;
		try {
			if(system == null || !system.mode) {
				throw new MPSException(ERROR_MPS_ISOFF, "Сервис временно не работает");
			}
			
			MPSRequest request = parseRequest(con, mid, mpsId, system, httpRequest);
			// Validation runs before action and transId are copied into the response, so a
			// rejected request replies without them.
			checkValid(system, request, con);
			response.action = request.action;
			response.transId = request.transId;
			
			switch (request.action) {
			case ACTION_CHECK: {
				Contract contract = actionCheck(request);
				response.message = getComment(conf, con, contract);
				response.localTime = new Date();
				BalanceUtils bu = new BalanceUtils(con);
				// A check reply reuses summ to carry the contract's current balance, which
				// getResponse writes into <balance>.
				response.summ = bu.getBalance(new Date(), contract);
				}
				break;
			case ACTION_PAY:
				// A repeated transaction id returns the stored payment's id without adding
				// another.
				MPSPayment payment = getPaymentByTransId(con, mid, mpsId, request.transId, request.time);
				if(payment == null){
					Contract contract = actionCheck(request);
					checkTime(request);
					payment = addPayment(con, mid, mpsId, system, contract.getId(), request.time, request.summ, request.transId, request.rawNumber, request.type);
					response.message = new StringBuilder().append("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
				}
				else {
					Contract contract = new ContractManager(con).getContractById(payment.getCid());
					if(contract != null){
						response.message = new StringBuilder().append("Платеж принят на: ").append(getComment(conf, con, contract)).toString();
					}
				}

				// Both branches leave payment non-null, and only its id is copied.
				response.id = payment.getId();
			break;
			default:
			}
		} catch(MPSException ex){
			processError(ex, response);
		} catch(Exception e){
			processError(new MPSException(ERROR_MPS_SERVER), response);
			e.printStackTrace();
		}
		
		return getResponse(con, system, response);
	}
	
	@Override
	protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response) {
		StringBuilder xml = new StringBuilder();
		StringBuilder data = new StringBuilder();				// блок данных
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<root>");
		data.append("<data>");
		data.append("<result>");
		data.append(String.valueOf(response.result));
		data.append("</result>");
		data.append("<addition>");
		// Ampersands are escaped first so that the entities added for < and > are not escaped
		// again.
		data.append(response.message == null ? "" : response.message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		data.append("</addition>");
		if(response.action == ACTION_CHECK) {
			data.append("<balance>");
			// For a check this is the balance set in processRequest.
			data.append(String.valueOf(response.summ));
			data.append("</balance>");
		}
		data.append("</data>");
	
		String hash;
		try {
			// The signature covers exactly the data string encoded with getEncoding() and is sent
			// as hex; if signing fails, the <sign> element is sent empty.
			Signature sign = Signature.getInstance("MD5withRSA");
			sign.initSign(privateKey);
			sign.update(data.toString().getBytes(getEncoding()));
			hash = Utils.bytesToHexString(sign.sign());
		} catch (GeneralSecurityException e) {
			hash = "";
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			hash = "";
			e.printStackTrace();
		}
		xml.append(data.toString());
		xml.append("<sign>");
		xml.append(hash);
		xml.append("</sign>");
		xml.append("</root>");	
		byte[] b = null;
		try {
			// If the encoding is unsupported, the method returns null.
			b = xml.toString().getBytes(getEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	@Override
	protected void processError(MPSException ex, MPSResponse response) {
		// Server, request and date errors share code 4 with a fixed message; unlisted kinds leave
		// result and message unchanged.
		switch(ex.error) {
			case ERROR_MPS_SERVER:
			case ERROR_MPS_REQUEST:
			case ERROR_MPS_DATE:
				response.result = ErrorCode.ANSWER_ERR_REQUEST;
				response.message = "Ошибка запроса";
				break;
				
			case ERROR_MPS_CONTRACT_NOTFOUND:
				response.result = ErrorCode.ANSWER_ERR_CONTRACT_NOT_FOUND;
				response.message = ex.message;
				break;
			case ERROR_MPS_SUMM_TOOSMALLORBIG:
				response.result = ErrorCode.ANSWER_ERR_SUMM;
				response.message = "Неправильная сумма";
				break;
			case ERROR_MPS_ISOFF:
				response.result = ErrorCode.ANSWER_ERR_BLOCK;
				response.message = ex.message;
				break;
			case ERROR_MPS_HASH:
				response.result = ErrorCode.ANSWER_ERR_HASH;
				response.message = "Неверная ЭЦП";
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException {
		// Adds no protocol checks of its own, so only the base-class validation applies.
		super.checkValid(system, req, con);
	}
	
	protected static final Pattern patPayment = Pattern.compile("^(.+)\\t(\\d+)\\t([\\d+: -T]+)\\t(\\d+\\.*\\d*)\\t(\\d+)$", Pattern.MULTILINE);

	@Override
	protected List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String file) {
		return null;
	}
	
	@Override
	public String getEncoding() {
		return "UTF-8";
	}
	
	private static String bytesToString(byte val[]){
		// Hex-encodes two characters per byte, high nibble first, via Utils.HEX; for example 0x3A
		// gives HEX[3] followed by HEX[10].
		StringBuilder sb = new StringBuilder(val.length * 2);
		if (val != null) {
			for (int i = 0; i < val.length; i++) {
				sb.append(Utils.HEX[((val[i] & 0xF0) >> 4)]);
				sb.append(Utils.HEX[(val[i] & 0x0F)]);
			}
		} 
		return sb.toString();
	}
}
