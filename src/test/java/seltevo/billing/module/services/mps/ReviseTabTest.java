/*
 * Drives the reconciliation tab headlessly against a server started with two payment systems.
 * Three payments of 10, dated yesterday, are posted to system 1, and a windows-1251 register
 * listing 101, 102 and 105 is written. The test fills the tab's fields, presses the process button
 * and reads the four result tables. It then uses each table's right-click menu to add, cancel and
 * restore payments. Balance and statuses are checked after each step.
 */
package seltevo.billing.module.services.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;
import seltevo.billing.server.mps.MPSTestBase;

/**
 * The reconciliation tab driven through its own controls (headless) against a started server.
 */
class ReviseTabTest extends MPSTestBase {
	/**
	 * Depth-first walk that adds every component of the given type. A matching container is both
	 * added and descended into. The list is in tree order, which the test indexes by position: the
	 * first combo box, text fields 0 to 2, and tables 0 to 3.
	 */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				find((Container) c, type, found);
			}
		}
		return found;
	}

	/** the item of the table's right-click menu */
	private static JMenuItem menuItem(JTable table) throws Exception {
		// The popup is reached by reflection: the first declared field of type JPopupMenu in any
		// mouse listener is read, and its item 0 is returned.
		for (MouseListener listener : table.getMouseListeners()) {
			for (Field f : listener.getClass().getDeclaredFields()) {
				if (f.getType() == JPopupMenu.class) {
					f.setAccessible(true);
					return (JMenuItem) ((JPopupMenu) f.get(listener)).getComponent(0);
				}
			}
		}
		// Reached when no listener of the table holds a popup field, which fails the test.
		throw new AssertionError("no menu");
	}

	/**
	 * Selects row 0 so the action applies to the first row. The menu label is checked before
	 * clicking, so a table whose menu offers a different action fails here instead of acting.
	 */
	private static void choose(JTable table, String item) throws Exception {
		table.setRowSelectionInterval(0, 0);
		assertEquals(item, menuItem(table).getText());
		menuItem(table).doClick();
	}

	@Test
	void processThenAddCancelRestore() throws Exception {
		// Only system 1 takes payments, with login t:pw. System 2 has just protocol and title, yet
		// the combo box count of 2 below counts it.
		start(ReviseTabTest.class, "mps.1.protocol=osmp", "mps.1.title=OSMP", "mps.1.mode=1", "mps.1.login=t", "mps.1.passw=pw",
			"mps.1.pid=1", "mps.1.search.mode=contract", "mps.2.protocol=sb", "mps.2.title=SB");
		int cid = contract("Р1", "");
		// Yesterday is now minus 86,400,000 ms. The table name uses yesterday's yyyyMM, so it
		// matches the month the payments land in.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		String table = "mps_payment_1_" + new SimpleDateFormat("yyyyMM").format(yesterday);
		// Three payments of 10 to Р1 leave the contract balance at 30.
		for (String txn : new String[] { "101", "102", "103" }) {
			post("/mpsexecuter/1/1", "t:pw", "command", "pay", "txn_id", txn, "account", "Р1", "sum", "10",
				"txn_date", new SimpleDateFormat("yyyyMMddHHmmss").format(yesterday));
		}
		String day = new SimpleDateFormat("dd.MM.yyyy").format(yesterday);
		File register = new File("register.txt");
		// Columns are txn, day, time, account and sum. 101 and 102 match the database, 105 exists
		// only in the register, and 103 only in the database.
		Files.writeString(register.toPath(), ("101\t" + day + "\t10:00:00\tР1\t10\n102\t" + day + "\t10:00:00\tР1\t10\n105\t" + day
			+ "\t10:00:00\tР1\t10\n"), Charset.forName("windows-1251"));

		ServiceConfigTabbedPanel.setServer(base + "/executer", 1);
		ServiceConfigManagerRevise tab = new ServiceConfigManagerRevise();
		tab.setData();
		assertEquals(2, find(tab, JComboBox.class, new ArrayList<JComboBox>()).get(0).getItemCount());
		List<JTextField> fields = find(tab, JTextField.class, new ArrayList<JTextField>());
		// The tab's default period is yesterday to yesterday.
		assertEquals(day + " " + day, fields.get(0).getText() + " " + fields.get(1).getText());
		fields.get(2).setText(register.getAbsolutePath());
		AbstractButton process = find(tab, AbstractButton.class, new ArrayList<AbstractButton>()).stream()
			.filter(b -> "Обработать".equals(b.getText())).findFirst().get();
		process.doClick();

		List<JTable> tables = find(tab, JTable.class, new ArrayList<JTable>());
		// Expected: table 0 holds 105 (register only), table 1 holds 103 (database only), tables 2
		// and 3 are empty.
		assertEquals("105 103 0 0", tables.get(0).getValueAt(0, 0) + " " + tables.get(1).getValueAt(0, 0) + " "
			+ tables.get(2).getRowCount() + " " + tables.get(3).getRowCount());

		choose(tables.get(0), "Добавить");
		assertEquals(0, tables.get(0).getRowCount());
		assertEquals("Р1", value("SELECT rawNumber FROM " + table + " WHERE trans_id='105'"));
		choose(tables.get(1), "Отменить");
		assertEquals(0, tables.get(1).getRowCount());
		// 30 + 10 for the added 105, less 10 for the cancelled 103.
		assertEquals(new BigDecimal("30.00"), balance(cid));

		// Removing 102's money and marking it status 2 drops the balance to 20. Processing again
		// lists 102 in table 2, and restoring it brings the balance back to 30.
		sql("DELETE FROM contract_payment WHERE id=(SELECT pid FROM " + table + " WHERE trans_id='102')");
		sql("UPDATE " + table + " SET status=2 WHERE trans_id='102'");
		process.doClick();
		choose(tables.get(2), "Восстановить");
		assertEquals(0, tables.get(2).getRowCount());
		assertEquals(new BigDecimal("30.00"), balance(cid));
		assertTrue(count(table + " WHERE status=1 AND trans_id IN ('101', '102', '105')") == 3
			&& count(table + " WHERE status=2 AND trans_id='103'") == 1);
	}
}
