// Stand-in for the billing host: a module's items of the subscriber's web menu.
package seltevo.billing.server;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;

public abstract class WebMenuBase {
	protected ModuleSetup moduleSetup;

	private final List<String[]> items = new ArrayList<String[]>();

	protected abstract void addItems();

	protected void addItem(String action, String title, String module) {
		items.add(new String[] { action, title, module });
	}

	/**
	 * Пункты меню: действие, заголовок, модуль.
	 */
	public List<String[]> getItems(ModuleSetup moduleSetup) {
		this.moduleSetup = moduleSetup;
		items.clear();
		addItems();
		return items;
	}
}
