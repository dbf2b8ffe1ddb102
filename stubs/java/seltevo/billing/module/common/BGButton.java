// Stand-in for the billing host's admin client: a button.
package seltevo.billing.module.common;

import javax.swing.JButton;

public class BGButton extends JButton {
}
