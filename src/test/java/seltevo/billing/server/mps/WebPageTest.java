/*
 * Sets up the web executer with web.cid=50 and one osmp system that searches by MPS number, then
 * drives the subscriber page. It sets a number, pays to it, lists the month's payments and checks
 * that bad numbers are refused without changing the stored one.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The subscriber's page through the web executer: the menu item, the month's payments and the MPS number.
 */
class WebPageTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		// Numbers are shown padded to the format 000000, and the regexp ^0 on that form lets 42
		// through as 000042 but rejects the six-digit 123456 with the given error.
		start(WebPageTest.class, "web.cid=50", "mps.mps_login.format=000000", "mps.mps_login.regexp=^0",
			"mps.mps_login.regexp.error=Номер меньше 100000", "mps.1.protocol=osmp", "mps.1.mode=1", "mps.1.login=w",
			"mps.1.passw=pw", "mps.1.pid=1", "mps.1.search.mode=mps_login");
		// Contract 51 already owns number 77, which the duplicate check uses.
		sql("INSERT INTO contract (id, title) VALUES (50, 'web'), (51, 'other')");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (77, 51)");
	}

	private static String page(String... params) throws Exception {
		return post("/webexecuter", null, join(new String[] { "module", "mps", "mid", "1", "action", "MPS" }, params)).text();
	}

	@Test
	void paymentsOfMonthAndNumber() throws Exception {
		// Sets number 42, which the pay below then finds as the account.
		assertTrue(page("login", "42").contains("<span class=\"login\">000042</span>"));
		String pay = post("/mpsexecuter/1/1", "w:pw", "command", "pay", "txn_id", "1", "account", "42", "sum", "25",
			"txn_date", now("yyyyMMddHHmmss")).text();
		assertTrue(pay.contains("<result>0</result>"), pay);

		String page = page();
		assertTrue(page.contains("<a href=\"webexecuter?action=MPS&amp;module=mps&amp;mid=1\">Платежные системы</a>"), page);
		// The row shows today's date, 25.00, the payment's state and the system's name; the page
		// for January 2020 does not list it.
		assertTrue(page.matches("(?s).*<td>" + now("yyyy.MM.dd") + " [\\d:]+</td><td>25.00</td><td>проведен</td><td>Платежная система 1 : .*"), page);
		assertTrue(page.contains("<span class=\"login\">000042</span>") && page.contains("name=\"login\""), page);
		assertTrue(!page("month", "1", "year", "2020").contains("<td>25.00</td>"));
	}

	@Test
	void wrongNumbersChangeNothing() throws Exception {
		// Number 5 is put in place so that each refused change can be seen to leave it as it is.
		sql("DELETE FROM mps_login_1 WHERE cid=50");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (5, 50)");
		// abc is not an integer, 123456 fails the padded regexp, and 77 belongs to contract 51.
		assertTrue(page("login", "abc").contains("<p class=\"error\">Номер должен быть целым числом больше нуля и меньше 2147483647</p>"));
		assertTrue(page("login", "123456").contains("<p class=\"error\">Номер меньше 100000</p>"));
		assertTrue(page("login", "77").contains("<p class=\"error\">Такой номер уже есть</p>"));
		assertEquals("5", value("SELECT id FROM mps_login_1 WHERE cid=50"));
	}
}
