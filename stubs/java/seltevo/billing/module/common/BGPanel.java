// Stand-in for the billing host's admin client: a panel.
package seltevo.billing.module.common;

import javax.swing.JPanel;

public class BGPanel extends JPanel {
}
