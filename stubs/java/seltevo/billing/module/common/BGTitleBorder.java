// Stand-in for the billing host's admin client: a titled border.
package seltevo.billing.module.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder extends TitledBorder {
	public BGTitleBorder(String title) {
		super(title);
	}
}
