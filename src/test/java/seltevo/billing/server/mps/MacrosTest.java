/*
 * Starts the module with a comment template and two response attributes built from contract
 * macros, stores a contract with a title, a comment, a string parameter, an address parameter and
 * one payment, then checks that the osmp check answer carries the expanded macros.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * mps.comment and mps.N.response.attribute.* expanded through BGMacrosFormat.
 */
class MacrosTest extends MPSTestBase {
	@Test
	void commentAndResponseAttributes() throws Exception {
		// The template mixes $-style and ${...} macros; contract_param(1) and contract_param(2)
		// refer to the parameter ids 1 and 2 inserted below, the first of string type and the
		// second of address type.
		start(MacrosTest.class, "mps.comment=$CONTRACT/$COMMENT: ${contract_title} ${contract_comment} ${contract_balance}"
			+ " ${contract_param(1)} ${contract_param(2)}", "mps.1.protocol=osmp", "mps.1.mode=1", "mps.1.login=m",
			"mps.1.passw=pw", "mps.1.pid=1", "mps.1.search.mode=contract", "mps.1.response.attribute.fio=${contract_param(1)}",
			"mps.1.response.attribute.balance=${contract_balance}");
		int cid = contract("M1", "note");
		sql("INSERT INTO contract_parameter_pref (id, type, title) VALUES (1, 1, 'ФИО'), (2, 2, 'Адрес')");
		sql("INSERT INTO contract_parameter_string (cid, pid, val) VALUES (" + cid + ", 1, 'Петров')");
		sql("INSERT INTO contract_parameter_address (cid, pid, address) VALUES (" + cid + ", 2, 'ул. Ленина, 1')");
		// This single payment of 5 makes contract_balance read 5.00 in both the comment and the
		// balance attribute.
		sql("INSERT INTO contract_payment (cid, dt, summa, pt) VALUES (" + cid + ", CURDATE(), 5, 1)");

		String check = post("/mpsexecuter/1/1", "m:pw", "command", "check", "txn_id", "1", "account", "M1", "sum", "1").text();
		// $CONTRACT and ${contract_title} both give M1, and $COMMENT and ${contract_comment} both
		// give note, so the expected text is the template with each macro replaced in place.
		assertTrue(check.contains("<comment>M1/note: M1 note 5.00 Петров ул. Ленина, 1</comment>"), check);
		assertTrue(check.contains("<balance>5.00</balance>") && check.contains("<fio>Петров</fio>"), check);
	}
}
