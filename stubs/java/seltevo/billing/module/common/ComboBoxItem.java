// Stand-in for the billing host's admin client: an item of a combo box, an object under a title.
package seltevo.billing.module.common;

public class ComboBoxItem {
	private final Object object;
	private final String title;

	public ComboBoxItem(Object object, String title) {
		this.object = object;
		this.title = title;
	}

	public Object getObject() {
		return object;
	}

	public String toString() {
		return title;
	}
}
