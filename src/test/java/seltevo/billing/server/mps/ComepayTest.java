/*
 * System 1 is active and adds an fio element filled from the contract comment; system 2 is set to
 * mode 0. A check and two identical payments are sent to system 1, then three wrong requests check
 * their result codes.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Comepay: check and payment, with mps.N.response.attribute.* in the answer, and its error codes.
 */
class ComepayTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		start(ComepayTest.class, "mps.1.protocol=comepay", "mps.1.mode=1", "mps.1.login=c", "mps.1.passw=pw", "mps.1.pid=1",
			"mps.1.search.mode=contract", "mps.1.response.attribute.fio=${contract_comment}",
			"mps.2.protocol=comepay", "mps.2.mode=0", "mps.2.login=off", "mps.2.passw=pw");
	}

	@Test
	void checkThenPayment() throws Exception {
		int cid = contract("6001", "Козлов");
		String check = post("/mpsexecuter/1/1", "c:pw", "operation", "check", "account", "6001", "sum", "600").text();
		assertTrue(check.contains("<operation>check</operation><sum>600</sum><result>0</result><ext-description>6001 (Козлов)"
			+ "</ext-description><account>6001</account></response>"), check);

		// The second payment with the same id 601 gets fatal 516. The balance stays at 600, so the
		// repeat is not credited.
		for (String result : new String[] { "<result>0</result>", "<result fatal=\"true\">516</result>" }) {
			String payment = post("/mpsexecuter/1/1", "c:pw", "operation", "payment", "account", "6001", "sum", "600",
				"id_payment", "601", "date", now("yyyyMMddHHmmss")).text();
			assertTrue(payment.contains("<id_payment>601</id_payment><ext-id_payment>") && payment.contains(result)
				&& payment.contains("<fio>Козлов</fio>"), payment);
		}
		assertEquals(new BigDecimal("600.00"), balance(cid));
	}

	@Test
	void mistakesGetTheirCodes() throws Exception {
		// An unknown account gives 504, a missing operation gives 508, and a check on the mode-0
		// system gives 503.
		assertTrue(post("/mpsexecuter/1/1", "c:pw", "operation", "check", "account", "no-such", "sum", "1").text().contains(">504</result>"));
		assertTrue(post("/mpsexecuter/1/1", "c:pw", "account", "6001").text().contains(">508</result>"));
		assertTrue(post("/mpsexecuter/1/2", "off:pw", "operation", "check", "account", "6001").text().contains(">503</result>"));
	}
}
