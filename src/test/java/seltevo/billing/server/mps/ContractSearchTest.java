/*
 * Configures one system with a default contract search and eight numbered ones. The osmp pay_type
 * N picks search N, and 0 uses the default. Each case gives the title the check must report in its
 * comment, or an empty title meaning result 5, not found.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The contract searches of Conf.SearchType (mps.N.search.*), chosen by the osmp pay_type.
 */
class ContractSearchTest extends MPSTestBase {
	@BeforeAll
	static void setUp() throws Exception {
		// The default pattern turns A-3001 into 3001. Search 1 builds K plus the number and
		// accepts only K\d+, so 3002 finds K3002 while x is refused although Kx exists. Searches
		// 3, 4 and 6 use module 7, so petr in module 8 is not found. Search 7 reads pid 3, so P-4
		// under pid 4 is missed. Search 8 finds G1 (gr 4) but not G2 (gr 1). pay_type 9 has no
		// search and finds nothing.
		start(ContractSearchTest.class, "mps.1.protocol=osmp", "mps.1.mode=1", "mps.1.login=s", "mps.1.passw=pw", "mps.1.pid=1",
			"mps.1.search.mode=contract", "mps.1.search.pattern=^A-(\\d+)$:::$1",
			"mps.1.search.1.mode=contract", "mps.1.search.1.pattern=K$NUMBER", "mps.1.search.1.allow.contract.regexp=K\\d+",
			"mps.1.search.2.mode=mps_login",
			"mps.1.search.3.mode=login", "mps.1.search.3.mid=7",
			"mps.1.search.4.mode=voice", "mps.1.search.4.mid=7",
			"mps.1.search.5.mode=email",
			"mps.1.search.6.mode=phone", "mps.1.search.6.mid=7",
			"mps.1.search.7.mode=parameter", "mps.1.search.7.pid=3",
			"mps.1.search.8.mode=contract", "mps.1.search.8.allow.contract.groups=2");
		contract("3001", "");
		contract("K3002", "");
		contract("Kx", "");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (4242, " + contract("login", "") + ")");
		sql("INSERT INTO module_login (mid, cid, login) VALUES (7, " + contract("ivan", "") + ", 'ivan'), (8, " + contract("petr", "") + ", 'petr')");
		sql("INSERT INTO module_voice (mid, cid, number) VALUES (7, " + contract("voice", "") + ", '4951234567')");
		sql("INSERT INTO contract_parameter_email (cid, pid, email) VALUES (" + contract("email", "") + ", 1, 'a@b.c')");
		sql("INSERT INTO module_phone (mid, cid, number) VALUES (7, " + contract("phone", "") + ", '5550001')");
		sql("INSERT INTO contract_parameter_string (cid, pid, val) VALUES (" + contract("param", "") + ", 3, 'P-9'), ("
			+ contract("param4", "") + ", 4, 'P-4')");
		sql("UPDATE contract SET gr=4 WHERE id=" + contract("G1", ""));
		sql("UPDATE contract SET gr=1 WHERE id=" + contract("G2", ""));
	}

	@ParameterizedTest
	@CsvSource({ "0, A-3001, 3001", "1, 3002, K3002", "1, x, ", "2, 4242, login", "3, ivan, ivan", "3, petr, ",
		"4, 4951234567, voice", "5, a@b.c, email", "6, 5550001, phone", "7, P-9, param", "7, P-4, ", "8, G1, G1", "8, G2, ", "9, 3001, " })
	void searchFindsOnlyAllowedContract(int type, String account, String title) throws Exception {
		String check = post("/mpsexecuter/1/1", "s:pw", "command", "check", "txn_id", "1", "account", account, "sum", "1",
			"pay_type", String.valueOf(type)).text();
		assertTrue(title != null ? check.contains("<result>0</result>") && check.contains("<comment>" + title + " (")
			: check.contains("<result>5</result>"), check);
	}
}
