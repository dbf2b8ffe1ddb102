package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A payment system of the osmp protocol checks an account and pays into it through MPSExecuter.
 */
class OSMPTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		start(OSMPTest.class, "mps.1.protocol=osmp", "mps.1.title=OSMP", "mps.1.mode=1", "mps.1.login=osmp",
			"mps.1.passw=secret", "mps.1.pid=1", "mps.1.search.mode=contract");
	}

	@Test
	void checkThenPayOnceByTransaction() throws Exception {
		int cid = contract("1001", "Иванов");
		String check = post("/mpsexecuter/1/1", "osmp:secret", "command", "check", "txn_id", "11", "account", "1001", "sum", "150.50").text();
		assertTrue(check.contains("<result>0</result>"), check);
		assertTrue(check.contains("<comment>1001 (Иванов)</comment>"), check);

		for (int i = 0; i < 2; i++) {
			String pay = post("/mpsexecuter/1/1", "osmp:secret", "command", "pay", "txn_id", "11", "account", "1001",
				"sum", "150.50", "txn_date", now("yyyyMMddHHmmss")).text();
			assertTrue(pay.contains("<result>0</result>") && pay.contains("<sum>150.50</sum>"), pay);
		}
		assertEquals(1, count(monthTable() + " WHERE trans_id='11' AND cid=" + cid + " AND status=1 AND summ=150.50"));
		assertEquals(1, count("contract_payment WHERE cid=" + cid + " AND summa=150.50 AND pt=1"));
		assertEquals(new BigDecimal("150.50"), balance(cid));
	}
}
