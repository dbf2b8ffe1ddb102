/*
 * Drives Module directly, without HTTP: it hands the module a database connection once, then sends
 * it contract delete events and asks it to write a contract as XML. In the deletion test, the
 * event with its third argument true leaves both the numbers and the service links as they are.
 * With that argument false, the deleted contract's number and its link to this module's service
 * go, while the other contract's number and the link to another module's service stay.
 */
package seltevo.billing.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;

/**
 * The host's calls into Module: contract deletion and contract serialization.
 */
class ModuleEventsTest extends MPSTestBase {
	/**
	 * A single Module instance serves both tests, so setUp must give it the connection before any
	 * test runs.
	 */
	private static final Module module = new Module();

	@BeforeAll
	static void setUp() throws Exception {
		start(ModuleEventsTest.class);
		// The module works through the db connection handed over here, after start has run.
		module.setConnection(db);
	}

	@Test
	void deletingContractRemovesItsNumberAndServices() throws Exception {
		int deleted = contract("A", "");
		int kept = contract("B", "");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (11, " + deleted + "), (12, " + kept + ")");
		// Service 1 belongs to module 1, the one the events are sent for, and service 2 belongs to
		// module 2.
		sql("INSERT INTO service (id, mid, title) VALUES (1, 1, 'mps'), (2, 2, 'other')");
		sql("INSERT INTO contract_service (cid, sid) VALUES (" + deleted + ", 1), (" + deleted + ", 2)");

		// With the third argument true, both numbers and both service rows remain.
		module.moduleAction(db, 1, new ContractDeleteEvent(0, deleted, true, true));
		assertEquals(2, count("mps_login_1 WHERE id IN (11, 12)"));
		assertEquals(2, count("contract_service"));

		// With it false, number 11 goes and only service 2 stays, so GROUP_CONCAT returns the kept
		// cid and 2.
		module.moduleAction(db, 1, new ContractDeleteEvent(0, deleted, false, true));
		assertEquals(String.valueOf(kept), value("SELECT GROUP_CONCAT(cid) FROM mps_login_1 WHERE id IN (11, 12)"));
		assertEquals("2", value("SELECT GROUP_CONCAT(sid) FROM contract_service"));
	}

	@Test
	void serializedContractHoldsItsNumber() throws Exception {
		int cid = contract("C", "");
		sql("INSERT INTO mps_login_1 (id, cid) VALUES (13, " + cid + ")");
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		// The XML holds one table named after the numbers table with a row per number; the xpath
		// joins the table name, the row id and its cid.
		module.serializeContract(cid, 1, writer, false);
		writer.close();
		assertEquals("mps_login_1 13 " + cid, xpath(out.toString(), "concat(/table/@name, ' ', /table/row/@id, ' ', /table/row/@cid)"));
	}
}
