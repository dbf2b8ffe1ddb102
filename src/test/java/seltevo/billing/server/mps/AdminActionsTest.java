/*
 * Calls the admin executer's PaymentList and RevisePayments actions on one server started for the
 * class with fourteen payment systems. System i takes protocol PROTOCOLS[i - 1], login ai and
 * password pw. Payments go in through pay, the admin actions run through admin, and their XML
 * answers are read with XPath. All tests share one database and this month's payment table, so
 * each test uses its own transaction ids and contract titles.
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
 * The admin client's actions PaymentList and RevisePayments through the admin executer.
 */
class AdminActionsTest extends MPSTestBase {
	/** 1 to 3 take payments, 4 on read registers */
	private static final String[] PROTOCOLS = { "osmp", "osmp", "osmp", "mgpe", "erc", "colomna", "cp", "xplat", "comepay",
		"elecsnet", "rapida", "sb", "osmp", "eport" };

	@BeforeAll
	static void setUp() throws Exception {
		// The save separator | shapes the CSV checked further down. System 13 gets its own
		// register regex with four groups, and patternOrder maps groups to fields. For example,
		// "9001;01.02.2026 12:20:30;777;12.50" yields transId 9001, the time, account 777 and sum
		// 12.50.
		List<String> settings = new ArrayList<String>(List.of("mps.save.field.separator=|",
			"mps.13.register.pattern=^(\\d+);([\\d. :]+);(\\w+);([\\d.]+)$", "mps.13.register.patternOrder=transId:1, time:2, account:3, sum:4"));
		for (int i = 1; i <= PROTOCOLS.length; i++) {
			settings.addAll(List.of("mps." + i + ".protocol=" + PROTOCOLS[i - 1], "mps." + i + ".title=S" + i, "mps." + i + ".mode=1",
				"mps." + i + ".login=a" + i, "mps." + i + ".passw=pw", "mps." + i + ".pid=1", "mps." + i + ".search.mode=contract"));
		}
		start(AdminActionsTest.class, settings.toArray(new String[0]));
	}

	/**
	 * Asserts result 0 so that later checks never run on a refused payment; the full answer is
	 * shown on failure.
	 */
	private static void pay(int system, String txn, String account, String sum) throws Exception {
		String pay = post("/mpsexecuter/1/" + system, "a" + system + ":pw", "command", "pay", "txn_id", txn, "account", account,
			"sum", sum, "txn_date", now("yyyyMMddHHmmss")).text();
		assertTrue(pay.contains("<result>0</result>"), pay);
	}

	@Test
	void paymentListFiltersPagesAndExports() throws Exception {
		// Only П1 has its group changed. The group filter below returns two rows, matching П1's
		// two payments.
		sql("UPDATE contract SET gr=2 WHERE id=" + contract("П1", ""));
		contract("П2", "");
		pay(1, "301", "П1", "10");
		pay(1, "302", "П1", "20");
		pay(1, "303", "П2", "30");
		// Marks 303 as cancelled.
		sql("UPDATE " + monthTable() + " SET status=2 WHERE trans_id='303'");
		String today = now("dd.MM.yyyy");

		String all = admin("PaymentList", "system", "1", "from", today, "until", today);
		// All three rows are listed, but pays and summa count only the active ones: 10 + 20 =
		// 30.00.
		assertEquals("3 2 30.00 3", xpath(all, "concat(count(//row), ' ', //table/@pays, ' ', //table/@summa, ' ', //table/@recordCount)"));
		// Type 1 returns the active payments and type 2 the cancelled one.
		assertEquals("301 302", xpath(admin("PaymentList", "system", "1", "from", today, "type", "1"), "concat(//row[1]/@trans, ' ', //row[2]/@trans)"));
		assertEquals("303 отменен", xpath(admin("PaymentList", "system", "1", "from", today, "type", "2"), "concat(//row/@trans, ' ', //row/@status)"));
		assertEquals("2", xpath(admin("PaymentList", "system", "1", "from", today, "gr", "1"), "count(//row)"));
		// Page 2 of size 2 holds only the third row, 303, and pageCount is 3 rows / 2 per page,
		// rounded up, which gives 2.
		assertEquals("303 2", xpath(admin("PaymentList", "system", "1", "from", today, "pageIndex", "2", "pageSize", "2"),
			"concat(//row/@trans, ' ', //table/@pageCount)"));

		// The CSV body is decoded as windows-1251. Fields are split by the configured |.
		String csv = post("/executer", null, "module", "mps", "mid", "1", "action", "PaymentList", "system", "1", "from", today,
			"contentType", "text/csv").text("windows-1251");
		assertTrue(csv.matches("(?s)\\d+\\|301\\|" + today + " [\\d:]+\\|П1\\|10\\.00\\|1\\|П1\\|\\d+\\|\\d+\n.*"), csv);
		// Without a system parameter the action answers its error text.
		assertTrue(admin("PaymentList", "from", today).contains("<data status=\"error\">Неверные параметры запроса</data>"));
	}

	@Test
	void reviseFindsFourKindsOfDifference() throws Exception {
		contract("5001", "");
		for (String txn : new String[] { "101", "102", "103", "104" }) {
			pay(2, txn, "5001", "10");
		}
		// The database ends with 101, 102 and 104 active, 103 cancelled, each for 10.
		sql("UPDATE " + monthTable() + " SET status=2 WHERE trans_id='103'");
		String day = now("dd.MM.yyyy");
		String file = "";
		for (String line : new String[] { "101\t10", "103\t10", "104\t99", "105\t10" }) {
			// Fills in the middle columns, so "101\t10" becomes "101\t<day>\t12:00:00\t5001\t10".
			file += line.replace("\t", "\t" + day + "\t12:00:00\t5001\t") + "\n";
		}
		String revise = admin("RevisePayments", "system", "2", "file", file, "fileName", "r.txt", "from", day, "until", day);
		// 105 is only in the register (one row, printed as 1 + 100). 102 is missing from the
		// register. 103 is cancelled in the database but present in the register. 104 differs in
		// sum, with 99.00 in the register and 10.00 in the database.
		assertEquals("105 101 102 103 104 104 99.00 10.00", xpath(revise, "concat(//sup_table//@trans, ' ', count(//sup_table//row) + 100, ' ',"
			+ " //mis_table//@trans, ' ', //can_table//@trans, ' ', //dis_table//row[1]/@trans, ' ', //dis_table//row[2]/@trans, ' ',"
			+ " //dis_table//row[1]/@summ, ' ', //dis_table//row[2]/@summ)"));
	}

	/**
	 * Systems 4 to 13 each receive the same payment in their own register layout, and every layout
	 * must parse to the same four fields. System 10's line carries 1250 for the sum, and 12.50
	 * comes out.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "4|9001 01.02.2026 12:20:30 777 12.50", "5|9001\t01.02.2026\t12:20:30\t777\t12.50",
		"6|9001\t01.02.2026\t12:20:30\t777\t12.50", "7|777\t0\t2026-02-01T12:20:30\t12.50\t9001", "8|9001\t12.50\t777\t01.02.2026 12:20:30\t5",
		"9|9001\t01.02.2026\t12:20:30\t777\t12.50", "10|9001\t20260201122030\t777\t1250\t0\t0", "11|9001\t01.02.2026\t12:20:30\t777\t12.50",
		"12|9001\t01.02.2026\t12:20:30\t777\t12.50", "13|9001;01.02.2026 12:20:30;777;12.50" })
	void registerFormats(int system, String line) throws Exception {
		// Created once because all cases share the database.
		if (value("SELECT id FROM contract WHERE title='777'") == null) {
			contract("777", "");
		}
		String day = now("dd.MM.yyyy");
		String revise = admin("RevisePayments", "system", String.valueOf(system), "file", line + "\n", "fileName", "r.txt", "from", day, "until", day);
		assertEquals("9001 01.02.2026 12:20:30 777 12.50", xpath(revise, "concat(//sup_table//@trans, ' ', //sup_table//@date, ' ',"
			+ " //sup_table//@contract, ' ', //sup_table//@summ)"), revise);
	}

	/**
	 * The last system has no register format, so the action reports it as unsupported.
	 */
	@Test
	void registerOfProtocolWithoutFormat() throws Exception {
		String day = now("dd.MM.yyyy");
		assertTrue(admin("RevisePayments", "system", "14", "file", "x", "fileName", "r.txt", "from", day, "until", day)
			.contains("Сверка платежей для данного протокола не поддерживается"));
	}

	@Test
	void addCancelRestore() throws Exception {
		int cid = contract("6001", "");
		pay(3, "201", "6001", "10");
		pay(3, "202", "6001", "10");
		String time = now("dd.MM.yyyy HH:mm:ss");
		String pid = value("SELECT pid FROM " + monthTable() + " WHERE trans_id='201' AND mps_id=3");
		// T is swapped per call for the transaction id; pid points at payment 201's stored record.
		String payment = "<payments><payment trans_id=\"T\" cid=\"" + cid + "\" summ=\"10\" time=\"" + time + "\" pid=\"" + pid + "\"/></payments>";

		// Cancel drops the balance from 20 to 10 and sets status 2. Restore returns it to 20 with
		// status 1. Add creates 203, for 30.
		admin("RevisePayments", "system", "3", "param", "cancel", "payments", payment.replace("T", "201"));
		assertEquals(new BigDecimal("10.00"), balance(cid));
		assertEquals("2", value("SELECT status FROM " + monthTable() + " WHERE trans_id='201'"));

		admin("RevisePayments", "system", "3", "param", "restore", "payments", payment.replace("T", "201"));
		assertEquals(new BigDecimal("20.00"), balance(cid));
		assertEquals("1", value("SELECT status FROM " + monthTable() + " WHERE trans_id='201'"));

		admin("RevisePayments", "system", "3", "param", "add", "payments", payment.replace("T", "203"));
		assertEquals(new BigDecimal("30.00"), balance(cid));
		assertEquals(1, count(monthTable() + " WHERE trans_id='203' AND mps_id=3 AND status=1"));

		// A 20-digit id is larger than a Java long can hold. Cancelling and then restoring it must
		// leave it active and the balance at 40, from four payments of 10.
		pay(3, "20000000000000000001", "6001", "10");
		String big = payment.replace("T", "20000000000000000001").replace("pid=\"" + pid + "\"",
			"pid=\"" + value("SELECT pid FROM " + monthTable() + " WHERE trans_id='20000000000000000001'") + "\"");
		admin("RevisePayments", "system", "3", "param", "cancel", "payments", big);
		admin("RevisePayments", "system", "3", "param", "restore", "payments", big);
		assertEquals(1, count(monthTable() + " WHERE trans_id='20000000000000000001' AND status=1"));
		assertEquals(new BigDecimal("40.00"), balance(cid));
		// Truncated XML in payments gives an error status.
		assertTrue(admin("RevisePayments", "system", "3", "param", "cancel", "payments", "<payments><payment").contains("status=\"error\""));
	}
}
