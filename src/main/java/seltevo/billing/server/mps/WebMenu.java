/*
 * Adds one MPS menu item, labelled by web.menuItem1 or a default.
 */
package seltevo.billing.server.mps;

import seltevo.billing.server.WebMenuBase;

public class WebMenu extends WebMenuBase
{
	protected void addItems()
	{
		String menuItem1 = moduleSetup.get( "web.menuItem1", "Платежные системы" );
		addItem( "MPS", menuItem1, "mps" );
	}
}
