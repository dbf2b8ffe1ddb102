/*
 * Action whose only work is the inherited buildMPSList call, made from doAction.
 */
package seltevo.billing.server.mps.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.mps.action.base.ActionBase;

import java.sql.SQLException;

public class ActionListMPS extends ActionBase
{ 
	public void doAction() throws SQLException, BGException
	{
		buildMPSList();
	}
}
