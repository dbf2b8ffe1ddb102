// Stand-in for the billing host's admin client: helpers for the server's answers.
package ru.seltevo.bgbilling.client.util;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

public class ClientUtils {

	/**
	 * true, если ответ с status="ok"; иначе показывает ошибку.
	 */
	public static boolean checkStatus(Component parent, Document doc) {
		if (doc != null && "ok".equals(doc.getDocumentElement().getAttribute("status"))) {
			return true;
		}
		String message = doc != null ? doc.getDocumentElement().getTextContent() : "Нет ответа сервера";
		JOptionPane.showMessageDialog(parent, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Заполняет список элементами item (id, title) узла list, выбирая элемент с id selected.
	 */
	public static void buildComboBox(BGComboBox combo, Node list, String selected) {
		combo.removeAllItems();
		if (list == null) {
			return;
		}
		NodeList items = ((Element) list).getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			ComboBoxItem comboItem = new ComboBoxItem(item.getAttribute("id"), item.getAttribute("title"));
			combo.addItem(comboItem);
			if (item.getAttribute("id").equals(selected)) {
				combo.setSelectedItem(comboItem);
			}
		}
	}
}
