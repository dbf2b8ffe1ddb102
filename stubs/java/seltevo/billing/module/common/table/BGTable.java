// Stand-in for the billing host's admin client: a table whose columns come from a table of the module's client
// descriptor (<table id="..."><column id="row attribute" title="..."/></table>) and whose rows are the row
// elements of an answer's table.
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BGTable extends JTable {
	private final DefaultTableModel model = new DefaultTableModel() {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final List<String> columns = new ArrayList<String>();
	private final List<Element> rows = new ArrayList<Element>();

	public BGTable() {
		setModel(model);
	}

	/**
	 * Колонки из таблицы tableId описания модуля moduleDoc (заголовки - в описании, rbName не читается).
	 */
	public void setHeader(String rbName, Document moduleDoc, String tableId) {
		List<String> titles = new ArrayList<String>();
		NodeList tables = moduleDoc.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			if (tableId.equals(table.getAttribute("id"))) {
				NodeList list = table.getElementsByTagName("column");
				for (int j = 0; j < list.getLength(); j++) {
					columns.add(((Element) list.item(j)).getAttribute("id"));
					titles.add(((Element) list.item(j)).getAttribute("title"));
				}
			}
		}
		model.setColumnIdentifiers(titles.toArray());
	}

	/**
	 * Строки - элементы row внутри table.
	 */
	public void updateData(Node table) {
		rows.clear();
		model.setRowCount(0);
		if (table != null) {
			NodeList list = ((Element) table).getElementsByTagName("row");
			for (int i = 0; i < list.getLength(); i++) {
				Element row = (Element) list.item(i);
				rows.add(row);
				List<String> values = new ArrayList<String>();
				for (String column : columns) {
					values.add(row.getAttribute(column));
				}
				model.addRow(values.toArray());
			}
		}
	}

	/**
	 * Атрибут attribute строки row таблицы.
	 */
	public String getRowID(int row, String attribute) {
		return rows.get(convertRowIndexToModel(row)).getAttribute(attribute);
	}
}
