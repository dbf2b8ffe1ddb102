/*
 * Sets up eight systems, one for each protocol in PROTOCOLS, and for each runs a check followed by
 * a pay, with the field names, charset and answer shape taken from the CSV rows. It also checks
 * that a pay repeated with the same txn_id is stored and credited once, and that systems 1 and 4
 * both refuse an unknown account.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Payment systems of the OSMP family check an account and pay into it through MPSExecuter.
 */
class OSMPTest extends MPSTestBase {
	/**
	 * Entry i-1 names the protocol of system i, which also serves as its login and, upper-cased,
	 * as its title.
	 */
	private static final String[] PROTOCOLS = { "osmp", "pegas", "empay", "mgpe", "erc", "colomna", "rapida", "sb" };

	@BeforeAll
	static void setUp() throws Exception {
		List<String> settings = new ArrayList<String>();
		for (int i = 1; i <= PROTOCOLS.length; i++) {
			String p = "mps." + i + ".";
			settings.addAll(List.of(p + "protocol=" + PROTOCOLS[i - 1], p + "title=" + PROTOCOLS[i - 1].toUpperCase(), p + "mode=1",
				p + "login=" + PROTOCOLS[i - 1], p + "passw=pw", p + "pid=1", p + "search.mode=contract"));
		}
		start(OSMPTest.class, settings.toArray(new String[0]));
	}

	/**
	 * Each row gives the system id, the answer charset, the names of the command, account,
	 * transaction and date fields, the success marker and the pay answer's transaction fragment,
	 * in which T is replaced by the transaction id.
	 */
	@ParameterizedTest
	@CsvSource({
		"1, UTF-8, command, account, txn_id, txn_date, <result>0</result>, <osmp_txn_id>T</osmp_txn_id><prv_txn>",
		"2, UTF-8, command, account, txn_id, txn_date, <result>0</result>, <pegas_txn_id>T</pegas_txn_id><prv_txn>",
		"3, UTF-8, command, account, txn_id, txn_date, <result>0</result>, <empay_txn_id>T</empay_txn_id><prv_txn>",
		"4, UTF-8, command, account, txn_id, txn_date, <result>0</result>, <txn_id>T</txn_id><prv_txn>",
		"5, KOI8-R, sub, user, payment_id, transaction_date, <result>0</result>, <erc_payment_id>T</erc_payment_id><tk_ural_id>",
		"6, windows-1251, command, account, txn_id, txn_date, result=0&, result=0&txn_id=T&prv_txn=",
		"7, windows-1251, command, account, txn_id, txn_date, <result>0</result>, <osmp_txn_id>T</osmp_txn_id><prv_txn>",
		"8, UTF-8, command, account, txn_id, txn_date, <result>0</result>, <osmp_txn_id>T</osmp_txn_id><prv_txn>" })
	void checkThenPay(int id, String charset, String command, String account, String txn, String date, String ok, String paid) throws Exception {
		// For id 3 the title is 103 and the transaction is 703, so each row uses its own contract
		// and transaction.
		String title = "10" + id;
		String transId = "70" + id;
		int cid = contract(title, "Иванов");
		String auth = PROTOCOLS[id - 1] + ":pw";

		String check = post("/mpsexecuter/1/" + id, auth, command, "check", txn, transId, account, title, "sum", "100").text(charset);
		// The answer names the contract as its title followed by its comment in parentheses.
		assertTrue(check.contains(ok) && check.contains(title + " (Иванов)"), check);

		String pay = post("/mpsexecuter/1/" + id, auth, command, "pay", txn, transId, account, title, "sum", "100",
			date, now("yyyyMMddHHmmss")).text(charset);
		assertTrue(pay.contains(paid.replace("T", transId)) && pay.contains("Платеж принят на: " + title + " (Иванов)"), pay);
		// Exactly one transaction row for this system must be stored with status 1, plus one
		// contract payment of type 1, matching pid=1.
		assertEquals(1, count(monthTable() + " WHERE mps_id=" + id + " AND trans_id='" + transId + "' AND cid=" + cid + " AND summ=100 AND status=1"));
		assertEquals(1, count("contract_payment WHERE cid=" + cid + " AND summa=100 AND pt=1"));
		assertEquals(new BigDecimal("100.00"), balance(cid));
	}

	@Test
	void repeatedTransactionPaysOnce() throws Exception {
		int cid = contract("2001", "");
		for (int i = 0; i < 2; i++) {
			// Both passes answer result 0 with the sum, but the second finds txn 11 already stored
			// and adds nothing, so the balance stays at 150.50.
			String pay = post("/mpsexecuter/1/1", "osmp:pw", "command", "pay", "txn_id", "11", "account", "2001",
				"sum", "150.50", "txn_date", now("yyyyMMddHHmmss")).text();
			assertTrue(pay.contains("<result>0</result>") && pay.contains("<sum>150.50</sum>"), pay);
		}
		assertEquals(1, count(monthTable() + " WHERE trans_id='11'"));
		assertEquals(new BigDecimal("150.50"), balance(cid));
	}

	@Test
	void unknownAccountIsNotFoundInBothFamilies() throws Exception {
		// Systems 1 and 4 answer with different transaction tags in the CSV rows, so both answer
		// shapes are covered.
		for (int id : new int[] { 1, 4 }) {
			String check = post("/mpsexecuter/1/" + id, PROTOCOLS[id - 1] + ":pw", "command", "check", "txn_id", "12",
				"account", "no-such", "sum", "10").text();
			assertTrue(check.contains("<result>5</result>") && check.contains("Договор не найден"), check);
		}
	}
}
