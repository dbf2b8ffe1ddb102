// Stand-in for the billing host's admin client: a combo box of ComboBoxItem.
package seltevo.billing.module.common;

import javax.swing.JComboBox;

public class BGComboBox extends JComboBox<ComboBoxItem> {
}
