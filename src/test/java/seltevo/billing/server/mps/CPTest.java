/*
 * Takes the check, payment, status and cancel actions of system 1 through the whole payment
 * lifecycle. Contract 900 is the agent named by mps.1.cid. A payment credits the customer and
 * charges the agent, and cancel reverses both. Wrong requests must get their own result codes.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CyberPlat: check, payment, status and cancel, with the agent's account charged and refunded.
 */
class CPTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		start(CPTest.class, "mps.1.protocol=cyberplat", "mps.1.mode=1", "mps.1.login=cp", "mps.1.passw=pw", "mps.1.pid=1",
			"mps.1.search.mode=contract", "mps.1.cid=900", "mps.1.account.serviceId=5");
		// Fixed id 900 to match mps.1.cid, since the agent's balance is checked.
		sql("INSERT INTO contract (id, title) VALUES (900, 'agent')");
	}

	private static String call(String action, String receipt, String number, String amount) throws Exception {
		return post("/mpsexecuter/1/1", "cp:pw", "action", action, "receipt", receipt, "number", number, "amount", amount,
			"date", now("yyyy-MM-dd'T'HH:mm:ss")).text("windows-1251");
	}

	@Test
	void allActions() throws Exception {
		int cid = contract("3001", "Сидоров");
		String check = call("check", "", "3001", "200");
		assertTrue(check.contains("<code>0</code>") && check.contains("<message>3001 (Сидоров)</message>"), check);

		// Receipt 55 is the transaction id that status, cancel and the table lookup use.
		String payment = call("payment", "55", "3001", "200");
		assertTrue(payment.contains("<code>0</code><authcode>") && payment.contains("Платеж принят на: 3001 (Сидоров)"), payment);
		assertEquals(new BigDecimal("200.00"), balance(cid));
		// Balance is payments less accounts, so the agent's 200 appears as -200.
		assertEquals(new BigDecimal("-200.00"), balance(900));

		assertTrue(call("status", "55", "", "").contains("<message>Платеж был выполнен</message>"));

		String cancel = call("cancel", "55", "", "");
		assertTrue(cancel.contains("<code>0</code>") && cancel.contains("Платеж отменен"), cancel);
		assertEquals(new BigDecimal("0.00"), balance(cid));
		assertEquals(new BigDecimal("0.00"), balance(900));
		assertEquals(1, count(monthTable() + " WHERE trans_id='55' AND status=2"));
		// After cancel, status answers code 7.
		assertTrue(call("status", "55", "", "").contains("<code>7</code>"));
	}

	@Test
	void mistakesGetTheirCodes() throws Exception {
		// An unknown number gives 2, a payment without receipt gives 4, and the status of an
		// unknown receipt gives 6.
		assertTrue(call("check", "", "no-such", "10").contains("<code>2</code>"));
		assertTrue(call("payment", "", "3001", "10").contains("<code>4</code>"));
		assertTrue(call("status", "404", "", "").contains("<code>6</code>"));
	}
}
