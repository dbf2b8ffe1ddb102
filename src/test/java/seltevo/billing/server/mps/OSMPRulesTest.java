/*
 * Configures nine osmp systems that differ only in the extra settings listed in SYSTEMS, each with
 * its own login r1 to r9, and checks the rules behind check and pay. These cover a cancelled
 * transaction sent again, an account that cannot be stored, a wrong password, the time window, the
 * account pattern and type prefix, the protocol.ext switches, and the balance of an agent
 * contract.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules that the OSMP family's check and pay rest on: transactions, time, account format, the protocol.ext
 * switches, the agent account and the login.
 */
class OSMPRulesTest extends MPSTestBase {
	/**
	 * Entry i-1 holds the extra settings for system i, separated by semicolons; the empty first
	 * entry leaves system 1 with the defaults.
	 */
	private static final String[] SYSTEMS = { "", "paytime=5", "paytime=5;timeoffset=60", "numberPattern=^\\d{4}$",
		"protocol.ext=osmpPrefix;search.1.mode=mps_login", "protocol.ext=payOnCheck", "protocol.ext=addBalanceInfo",
		"protocol.ext=dontCheckSum", "cid=900;account.serviceId=5" };

	@BeforeAll
	static void setUp() throws Exception {
		List<String> settings = new ArrayList<String>();
		// The loop counts from one so that system ids match the mps.N prefix, the login rN and the
		// URL path.
		for (int i = 1; i <= SYSTEMS.length; i++) {
			String p = "mps." + i + ".";
			settings.addAll(List.of(p + "protocol=osmp", p + "mode=1", p + "login=r" + i, p + "passw=pw", p + "pid=1", p + "search.mode=contract"));
			for (String s : SYSTEMS[i - 1].split(";")) {
				// Splitting the empty entry yields one empty string, which is skipped so that no
				// bare prefix is added.
				if (!s.isEmpty()) {
					settings.add(p + s);
				}
			}
		}
		start(OSMPRulesTest.class, settings.toArray(new String[0]));
	}

	/**
	 * Posts the four common fields, followed by any extra name-value pairs, to the system's URL
	 * with that system's login.
	 */
	private static String call(int system, String command, String txn, String account, String sum, String... more) throws Exception {
		return post("/mpsexecuter/1/" + system, "r" + system + ":pw",
			join(new String[] { "command", command, "txn_id", txn, "account", account, "sum", sum }, more)).text();
	}

	private static String pay(int system, String txn, String account, String sum) throws Exception {
		// txn_date is the current time, so pay falls inside a paytime window unless a test shifts
		// it.
		return call(system, "pay", txn, account, sum, "txn_date", now("yyyyMMddHHmmss"));
	}

	@Test
	void cancelledTransactionIsNotPaidAgain() throws Exception {
		int cid = contract("1101", "");
		assertTrue(pay(1, "21", "1101", "10").contains("<result>0</result>"));
		// Status 2 makes the second pay with the same txn_id find the transaction cancelled, and
		// the contract keeps its single payment.
		sql("UPDATE " + monthTable() + " SET status=2 WHERE trans_id='21'");
		String again = pay(1, "21", "1101", "10");
		assertTrue(again.contains("<result>300</result>") && again.contains("Платеж есть в базе, но был отменен"), again);
		assertEquals(1, count("contract_payment WHERE cid=" + cid));
	}

	@Test
	void paymentThatIsNotStoredIsNotAnsweredAsPaid() throws Exception {
		int cid = contract("100000000000000000001", "");
		assertTrue(pay(1, "22", "100000000000000000001", "10").contains("<result>300</result>"));
		assertEquals(0, count("contract_payment WHERE cid=" + cid));
	}

	@Test
	void wrongPasswordIsUnauthorized() throws Exception {
		assertEquals(401, post("/mpsexecuter/1/1", "r1:wrong", "command", "check", "txn_id", "1", "account", "1", "sum", "1").status);
	}

	@Test
	void payTimeWithTimeOffset() throws Exception {
		contract("1301", "");
		// The date is one hour old: system 2, with paytime=5, refuses it, while system 3 adds
		// timeoffset=60 and accepts it, so only system 3's transaction is stored.
		String hourAgo = ago("yyyyMMddHHmmss", 3600000);
		String late = call(2, "pay", "31", "1301", "10", "txn_date", hourAgo);
		assertTrue(late.contains("<result>300</result>") && late.contains("Неверное время/дата"), late);
		assertTrue(call(3, "pay", "32", "1301", "10", "txn_date", hourAgo).contains("<result>0</result>"));
		assertEquals(1, count(monthTable() + " WHERE mps_id=3"));
		assertEquals(0, count(monthTable() + " WHERE mps_id=2"));
	}

	@Test
	void accountFormatAndTypePrefix() throws Exception {
		contract("4004", "");
		assertTrue(call(4, "check", "41", "4004", "10").contains("<result>0</result>"));
		// The pattern ^\d{4}$ accepts 4004 and rejects the five-digit 40040 with result 4.
		assertTrue(call(4, "check", "42", "40040", "10").contains("<result>4</result>"));

		int cid = contract("prefixed", "");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (42, " + cid + ")");
		// With osmpPrefix, 1_42 is read as type 1 and number 42, which search.1.mode looks up in
		// mps_login_1; the stored row keeps the raw account and the type.
		assertTrue(pay(5, "51", "1_42", "10").contains("<result>0</result>"));
		assertEquals(1, count(monthTable() + " WHERE trans_id='51' AND cid=" + cid + " AND rawNumber='1_42' AND type=1"));
		// The 0 prefix finds contract 4004 through the system's default contract search.
		assertTrue(call(5, "check", "52", "0_4004", "10").contains("<comment>4004 ()</comment>"));
	}

	@Test
	void extensionSwitches() throws Exception {
		int cid = contract("1601", "");
		// payOnCheck makes check store the transaction with status 1 and answer with the pay
		// message.
		String check = call(6, "check", "61", "1601", "25");
		assertTrue(check.contains("<result>0</result>") && check.contains("Платеж принят на: 1601"), check);
		assertEquals(1, count(monthTable() + " WHERE trans_id='61' AND cid=" + cid + " AND status=1"));

		// addBalanceInfo reports the balance: 25 paid on system 6's check plus 75 paid now gives
		// 100.00.
		String paid = pay(7, "71", "1601", "75");
		assertTrue(paid.contains("<account_balance>100.00</account_balance>"), paid);

		// A zero sum passes on system 8, which has dontCheckSum, and system 1 refuses it with 300.
		assertTrue(call(8, "check", "81", "1601", "0").contains("<result>0</result>"));
		assertTrue(call(1, "check", "82", "1601", "0").contains("<result>300</result>"));
	}

	@Test
	void agentAccountIsCheckedAndCharged() throws Exception {
		// Contract 900 is the agent account set as cid for system 9, and it holds 100.
		sql("INSERT INTO contract (id, title, balance_mode) VALUES (900, 'agent', 1)");
		sql("INSERT INTO contract_payment (cid, dt, summa, pt) VALUES (900, CURDATE(), 100, 1)");
		contract("1901", "");
		// A sum of 150 exceeds the agent's 100 and gives result 7; after a pay of 60, the agent is
		// charged down to 40.00.
		String tooMuch = call(9, "check", "91", "1901", "150");
		assertTrue(tooMuch.contains("<result>7</result>") && tooMuch.contains("Недостаточно средств"), tooMuch);
		assertTrue(call(9, "check", "92", "1901", "60").contains("<result>0</result>"));
		assertTrue(pay(9, "92", "1901", "60").contains("<result>0</result>"));
		assertEquals(new BigDecimal("40.00"), balance(900));
	}
}
