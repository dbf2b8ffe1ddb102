package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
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
 * E-Port: check, payment, status and revoke, requests signed with the payment system's key, answers with the module's.
 */
class EPortTest extends MPSTestBase {
	private static PublicKey moduleKey;
	private static KeyPair system;

	@BeforeAll
	static void setUp() throws Exception {
		moduleKey = moduleKey();
		system = keyPair();
		start(EPortTest.class, "mps.1.protocol=eport", "mps.1.mode=1", "mps.1.pid=1", "mps.1.search.mode=contract",
			"mps.1.cert.pem=" + Base64.getEncoder().encodeToString(system.getPublic().getEncoded()));
	}

	/**
	 * The answer to the request signed by key (with a comment that makes the signature's first byte high), after
	 * checking the answer's signature.
	 */
	private static String call(PrivateKey key, String... params) throws Exception {
		Map<String, String> request = new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			request.put(params[i], params[i + 1]);
		}
		request.put("timestamp", now("yyyy-MM-dd'T'HH:mm:ssZ"));
		String sign;
		int n = 0;
		do {
			request.put("comment", "n" + n++);
			StringBuilder data = new StringBuilder();
			for (Map.Entry<String, String> e : request.entrySet()) {
				data.append(data.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A"));
			}
			sign = sign(key, data.toString(), "cp1251");
		} while (sign.charAt(0) < '8');
		List<String> form = new ArrayList<String>(List.of("sign", sign));
		request.forEach((name, value) -> form.addAll(List.of(name, value)));

		String answer = post("/mpsexecuter/1/1", null, form.toArray(new String[0])).text();
		int at = answer.indexOf("&sign=");
		assertTrue(verify(moduleKey, answer.substring(0, at), "cp1251", answer.substring(at + 6)), answer);
		return answer;
	}

	@Test
	void allActions() throws Exception {
		int cid = contract("5001", "");
		PrivateKey key = system.getPrivate();
		String check = call(key, "type", "check", "account", "5001", "sum", "500");
		assertTrue(check.contains("result=S1") && check.contains("type=check"), check);

		String payment = call(key, "type", "payment", "id", "501", "account", "5001", "sum", "500");
		assertTrue(payment.contains("accepted=") && payment.contains("result=S1"), payment);
		assertEquals(new BigDecimal("500.00"), balance(cid));

		assertTrue(call(key, "type", "status", "id", "501").contains("result=S1"));

		String revoke = call(key, "type", "revoke", "id", "501");
		assertTrue(revoke.contains("result=S2") && revoke.contains("revoked="), revoke);
		assertEquals(new BigDecimal("0.00"), balance(cid));
		assertTrue(call(key, "type", "status", "id", "501").contains("result=S2"));
		assertTrue(call(key, "type", "revoke", "id", "501").contains("result=F7"));

		sql("UPDATE " + monthTable() + " SET status=3 WHERE trans_id='501'");
		assertTrue(call(key, "type", "revoke", "id", "501").contains("result=F7"));
	}

	@Test
	void foreignSignatureIsRefused() throws Exception {
		assertTrue(call(keyPair().getPrivate(), "type", "check", "account", "5001", "sum", "1").contains("result=E3"));
	}
}
