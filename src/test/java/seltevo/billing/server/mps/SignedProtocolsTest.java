/*
 * Exercises four systems that hash or sign their messages. sfoura uses a SHA-1 hash over the
 * fields and a shared secret, while optimaplus, elecsnet and eport take requests signed with the
 * test's key pair and return answers checked against the module's public key. Each helper builds
 * the protocol's wire form and posts it; for the RSA systems it verifies the answer's signature
 * before returning, so every call through these helpers also tests the module's signing. The tests
 * walk each system through check and pay, take eport through status and revoke as well, and send
 * requests signed by a fresh key to see them refused.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signing payment systems sfoura (hash with a secret), optimaplus, elecsnet and eport (MD5withRSA both ways).
 */
class SignedProtocolsTest extends MPSTestBase {
	/**
	 * The public half of the module's key, used to verify each signed answer.
	 */
	private static PublicKey moduleKey;
	/**
	 * The key pair standing for the systems; its public part is given to systems 2 to 4 as
	 * cert.pem.
	 */
	private static KeyPair system;

	@BeforeAll
	static void setUp() throws Exception {
		moduleKey = moduleKey();
		system = keyPair();
		// cert.pem receives the plain base64 of the encoded public key.
		String pem = Base64.getEncoder().encodeToString(system.getPublic().getEncoded());
		// For elecsnet, the response attributes date, summ and fio build the ansid, and fio_regexp
		// keeps the first word of the comment and the first letter of the second.
		start(SignedProtocolsTest.class, "mps.1.protocol=sfoura", "mps.1.mode=1", "mps.1.pid=1", "mps.1.search.mode=contract",
			"mps.1.secret=s4", "mps.2.protocol=optimaplus", "mps.2.mode=1", "mps.2.pid=1", "mps.2.search.mode=contract",
			"mps.2.cert.pem=" + pem, "mps.3.protocol=elecsnet", "mps.3.mode=1", "mps.3.pid=1", "mps.3.search.mode=contract",
			"mps.3.cert.pem=" + pem, "mps.3.paytime=1440", "mps.3.response.attribute.date=1", "mps.3.response.attribute.summ=100",
			"mps.3.response.attribute.fio=$comment", "mps.3.response.attribute.fio_regexp=(\\S+) (\\S).*:::$1 $2.",
			"mps.4.protocol=eport", "mps.4.mode=1", "mps.4.pid=1", "mps.4.search.mode=contract", "mps.4.cert.pem=" + pem);
	}

	private static String sha1(String text) throws Exception {
		// Returns the base64 of the SHA-1 of the cp1251 bytes, the form that sfoura's Hashcode
		// takes.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes("cp1251")));
	}

	/** sfoura's answer to action with the fields (SessionID S, MachineMark 1, ClearingNumber 2, ...) and the hash of hashed */
	private static String sfoura(String action, String hashed, String... fields) throws Exception {
		// SessionID S, MachineMark 1 and ClearingNumber 2 are fixed, so every request's hashed
		// text starts with S12.
		String[] params = join(new String[] { "SessionID", "S", "MachineMark", "1", "ClearingNumber", "2", "Hashcode", sha1(hashed) }, fields);
		// No credentials are sent; the action is the last path segment, and the answer is
		// URL-decoded as windows-1251.
		return URLDecoder.decode(postIn("windows-1251", "/mpsexecuter/1/1/" + action, null, params).text("windows-1251"), "windows-1251");
	}

	@Test
	void sfouraCheckPayStatus() throws Exception {
		int cid = contract("8001", "");
		// The answer hash covers SessionID S, ErrorCode 0, ClearingNumber 2 and the secret s4,
		// giving S02s4.
		String ok = "SessionID=S&ErrorCode=0&ClearingNumber=2&Hashcode=" + sha1("S02s4");
		// The request hash covers S, 1, 2, account 8001, amount 80.00 and s4; Check stores the
		// transaction with status 0 without crediting it.
		assertEquals(ok, sfoura("Check", "S128001" + "80.00s4", "AccountNumber", "8001", "Amount", "80.00"));
		assertEquals(1, count(monthTable() + " WHERE trans_id='S' AND cid=" + cid + " AND status=0"));
		assertEquals(ok, sfoura("Pay", "S128001" + "80.00s4", "AccountNumber", "8001", "Amount", "80.00"));
		assertEquals(new BigDecimal("80.00"), balance(cid));
		// Status hashes only S12 and the secret, and a wrong secret gives ErrorCode 8.
		assertEquals(ok, sfoura("Status", "S12s4"));
		assertTrue(sfoura("Status", "S12wrong").contains("&ErrorCode=8&"));
	}

	/** optimaplus's answer to the data signed by key, after checking the answer's signature */
	private static String optimaPlus(PrivateKey key, String data) throws Exception {
		// The signature covers the data element's text in UTF-8 and is sent in a sign element
		// beside it.
		String answer = post("/mpsexecuter/1/2", null, "XML", "<root>" + data + "<sign>" + sign(key, data, "UTF-8") + "</sign></root>").text();
		// The signed part of the answer runs from <data> to the end of </data>, which is 7
		// characters long.
		String signed = answer.substring(answer.indexOf("<data>"), answer.indexOf("</data>") + 7);
		assertTrue(verify(moduleKey, signed, "UTF-8", answer.substring(answer.indexOf("<sign>") + 6, answer.indexOf("</sign>"))), answer);
		return signed;
	}

	@Test
	void optimaPlusCheckPay() throws Exception {
		int cid = contract("9001", "");
		PrivateKey key = system.getPrivate();
		assertEquals("<data><result>0</result><addition>9001 ()</addition><balance>0.00</balance></data>",
			optimaPlus(key, "<data><type>request</type><number>9001</number></data>"));
		assertEquals("<data><result>0</result><addition>Платеж принят на: 9001 ()</addition></data>", optimaPlus(key,
			"<data><type>payment</type><number>9001</number><id>91</id><summ>90</summ><date>" + now("dd.MM.yyyy HH:mm:ss") + "</date></data>"));
		assertEquals(new BigDecimal("90.00"), balance(cid));
		// A request signed by an unknown key gets result 1.
		assertTrue(optimaPlus(keyPair().getPrivate(), "<data><type>request</type><number>9001</number></data>").contains("<result>1</result>"));
		contract("9002", "A&B <c>");
		// The comment A&B <c> comes back through XML escaping intact, so xpath reads it as
		// written.
		assertEquals("9002 (A&B <c>)", xpath(optimaPlus(key, "<data><type>request</type><number>9002</number></data>"), "/data/addition"));
	}

	/** elecsnet's answer to the fields signed by key, after checking the answer's signature */
	private static String elecsnet(PrivateKey key, String... fields) throws Exception {
		// The signed text joins the fields as name=value pairs with &, in the given order and
		// without encoding.
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			data.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(fields[i + 1]);
		}
		String[] params = join(fields, "signature", sign(key, data.toString(), "cp1251"));
		String answer = post("/mpsexecuter/1/3", null, params).text("windows-1251");
		// The signature follows &signature=, 11 characters long, and the text before it is both
		// what was signed and what is returned.
		int at = answer.indexOf("&signature=");
		assertTrue(verify(moduleKey, answer.substring(0, at), "cp1251", answer.substring(at + 11)), answer);
		return answer.substring(0, at);
	}

	@Test
	void elecsnetCheckPay() throws Exception {
		int cid = contract("7001", "");
		PrivateKey key = system.getPrivate();
		assertTrue(elecsnet(key, "type", "1", "reqid", "7001").startsWith("ans_code=0&"));
		// The amount is in hundredths, so 12345 credits 123.45; the 123000 time part is stored as
		// 12:30:00.
		String[] pay = { "type", "2", "reqid", "7001", "currency", "810", "auth_code", "71", "amount", "12345", "date", now("yyyyMMdd") + "123000" };
		assertEquals("ans_code=0&message=Платеж принят на: 7001 ()", elecsnet(key, pay));
		assertEquals(new BigDecimal("123.45"), balance(cid));
		assertEquals(now("yyyy-MM-dd") + " 12:30:00", value("SELECT time FROM " + monthTable() + " WHERE cid=" + cid));
		// Sending the same payment again answers code 1 and credits nothing more.
		assertEquals("ans_code=1&message=Платеж в базе есть", elecsnet(key, pay));
		// The unknown account 7999 gives code 43, and a foreign key gives code 3.
		assertTrue(elecsnet(key, "type", "1", "reqid", "7999").startsWith("ans_code=43&"));
		assertTrue(elecsnet(keyPair().getPrivate(), "type", "1", "reqid", "7001").startsWith("ans_code=3&"));
	}

	@Test
	void elecsnetAnsidFromResponseAttributes() throws Exception {
		contract("7002", "Петров-Водкин Иван");
		// The ansid joins the date as today's yyyyMMdd, the summ 100 and the reshaped fio, each
		// followed by [b]; in the answer, the hyphen and the space of Петров-Водкин И. appear as =
		// and _.
		assertEquals("ans_code=0&ansid=" + now("yyyyMMdd") + "[b]100[b]Петров=Водкин_И.[b]&message=Платеж разрешен",
			elecsnet(system.getPrivate(), "type", "1", "reqid", "7002"));
	}

	/**
	 * The answer to the request signed by key (with a comment that makes the signature's first byte high), after
	 * checking the answer's signature.
	 */
	private static String eport(PrivateKey key, String... params) throws Exception {
		// A TreeMap keeps the parameters sorted by name, the order in which the signed text is
		// built.
		Map<String, String> request = new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			request.put(params[i], params[i + 1]);
		}
		request.put("timestamp", now("yyyy-MM-dd'T'HH:mm:ssZ"));
		String sign;
		int n = 0;
		// Retries with the comments n0, n1 and so on, re-encoding and re-signing each time, until
		// the first base64 character of the signature is not below '8' in char order.
		do {
			request.put("comment", "n" + n++);
			StringBuilder data = new StringBuilder();
			for (Map.Entry<String, String> e : request.entrySet()) {
				// Values are URL-encoded as UTF-8, with spaces as %20 and * as %2A, before
				// signing.
				data.append(data.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A"));
			}
			sign = sign(key, data.toString(), "cp1251");
		} while (sign.charAt(0) < '8');
		// sign goes first in the form, followed by the parameters in the same sorted order.
		List<String> form = new ArrayList<String>(List.of("sign", sign));
		request.forEach((name, value) -> form.addAll(List.of(name, value)));

		String answer = post("/mpsexecuter/1/4", null, form.toArray(new String[0])).text();
		// &sign= is 6 characters long, and everything before it is the signed text.
		int at = answer.indexOf("&sign=");
		assertTrue(verify(moduleKey, answer.substring(0, at), "cp1251", answer.substring(at + 6)), answer);
		return answer;
	}

	@Test
	void eportAllActions() throws Exception {
		int cid = contract("5001", "");
		PrivateKey key = system.getPrivate();
		// Check and payment answer S1, revoke answers S2 and turns later status answers to S2, and
		// a second revoke gives F7.
		String check = eport(key, "type", "check", "account", "5001", "sum", "500");
		assertTrue(check.contains("result=S1") && check.contains("type=check"), check);

		String payment = eport(key, "type", "payment", "id", "501", "account", "5001", "sum", "500");
		assertTrue(payment.contains("accepted=") && payment.contains("result=S1"), payment);
		assertEquals(new BigDecimal("500.00"), balance(cid));

		assertTrue(eport(key, "type", "status", "id", "501").contains("result=S1"));

		String revoke = eport(key, "type", "revoke", "id", "501");
		assertTrue(revoke.contains("result=S2") && revoke.contains("revoked="), revoke);
		assertEquals(new BigDecimal("0.00"), balance(cid));
		assertTrue(eport(key, "type", "status", "id", "501").contains("result=S2"));
		assertTrue(eport(key, "type", "revoke", "id", "501").contains("result=F7"));

		// Setting status 3 directly also blocks revoke with F7.
		sql("UPDATE " + monthTable() + " SET status=3 WHERE trans_id='501'");
		assertTrue(eport(key, "type", "revoke", "id", "501").contains("result=F7"));

		eport(key, "type", "payment", "id", "502", "account", "5001", "sum", "500");
		// Moving local_time 11 minutes back makes revoke answer F8, so the 500 from payment 502
		// stays credited.
		sql("UPDATE " + monthTable() + " SET local_time=NOW() - INTERVAL 11 MINUTE WHERE trans_id='502'");
		assertTrue(eport(key, "type", "revoke", "id", "502").contains("result=F8"));
		assertEquals(new BigDecimal("500.00"), balance(cid));
	}

	@Test
	void eportForeignSignatureIsRefused() throws Exception {
		// A request signed with a fresh foreign key gets result E3.
		assertTrue(eport(keyPair().getPrivate(), "type", "check", "account", "5001", "sum", "1").contains("result=E3"));
	}
}
