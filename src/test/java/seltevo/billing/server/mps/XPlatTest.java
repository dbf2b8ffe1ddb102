/*
 * Configures one xplat system with separate secrets for requests and answers and paytime=60. A
 * request with an amount and an account prepares the transaction with status 0 and no credit. A
 * later request with only pt_id confirms it, setting status 1 and crediting the contract, unless
 * the prepared post_date lies outside the window. Each answer is checked against an MD5 of its
 * response body and the answer secret.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * XPlat: check-and-prepare, then confirm by pt_id; requests and answers carry MD5 digests with the secrets.
 */
class XPlatTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		start(XPlatTest.class, "mps.1.protocol=xplat", "mps.1.mode=1", "mps.1.pid=1", "mps.1.search.mode=contract",
			"mps.1.secret=in-secret", "mps.1.secret.response=out-secret", "mps.1.paytime=60");
	}

	private static String md5(String text) throws Exception {
		// Returns the lowercase hex MD5 of the windows-1251 bytes.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes("windows-1251")));
	}

	/** the answer, after checking its digest */
	private static String answer(String... params) throws Exception {
		String answer = post("/mpsexecuter/1/1", null, params).text("windows-1251");
		// The digest covers exactly the text between the response tags, followed by out-secret.
		Matcher m = Pattern.compile("<response>(.*)</response><md5_digest>(\\w+)</md5_digest>", Pattern.DOTALL).matcher(answer);
		assertTrue(m.find() && md5(m.group(1) + "out-secret").equals(m.group(2)), answer);
		return answer;
	}

	@Test
	void prepareThenConfirm() throws Exception {
		int cid = contract("4001", "");
		String date = now("yyyy-MM-dd HH:mm:ss");
		String check = answer("pt_id", "77", "amount", "300", "post_date", date, "account", "4001",
			"md5_digest", md5("77300" + date + "4001in-secret"));
		assertTrue(check.contains("<error code=\"0\"/><pt_id>77</pt_id>"), check);
		assertEquals(1, count(monthTable() + " WHERE trans_id='77' AND cid=" + cid + " AND status=0"));
		assertEquals(new BigDecimal("0.00"), balance(cid));

		// The confirmation carries only pt_id, so its digest is 77 followed by the secret.
		String confirm = answer("pt_id", "77", "md5_digest", md5("77in-secret"));
		assertTrue(confirm.contains("<error code=\"0\">Платеж принят на: 4001 ()</error>"), confirm);
		assertEquals(1, count(monthTable() + " WHERE trans_id='77' AND status=1"));
		assertEquals(new BigDecimal("300.00"), balance(cid));
	}

	@Test
	void confirmationOutsidePaytimeIsRefused() throws Exception {
		contract("4002", "");
		// With a post_date two hours old, prepare still succeeds, but the confirmation is refused
		// and the status stays 0.
		String date = ago("yyyy-MM-dd HH:mm:ss", 7200000);
		assertTrue(answer("pt_id", "79", "amount", "300", "post_date", date, "account", "4002",
			"md5_digest", md5("79300" + date + "4002in-secret")).contains("<error code=\"0\"/>"));
		String confirm = answer("pt_id", "79", "md5_digest", md5("79in-secret"));
		assertTrue(confirm.contains("Неверное время/дата"), confirm);
		assertEquals(1, count(monthTable() + " WHERE trans_id='79' AND status=0"));
	}

	@Test
	void wrongDigestIsRefused() throws Exception {
		// A digest made with another secret gives error code 20.
		assertTrue(answer("pt_id", "78", "md5_digest", md5("78other")).contains("<error code=\"20\""));
	}
}
