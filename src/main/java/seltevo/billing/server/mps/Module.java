/*
 * Connects the payment-system module to the billing core: it names its web stylesheet and package
 * prefix, removes a deleted contract's rows from the per-module table mps_login_<mid>, and exports
 * those rows when a contract is serialized.
 */
package seltevo.billing.server.mps;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class Module extends ModuleBase
{
	public String getWebXSLT()
	{
		return "mps.xsl";
	}

	public String[] getPackages()
	{
		return new String[] { "seltevo.billing.server.mps." };
	}

	public void moduleAction(
		Connection con
		, int mid
		, Event event
		)
	{
		try
		{
			if( event instanceof ContractDeleteEvent )
			{
				// Nothing is deleted while isCheck() is true. Services are removed only for a
				// module-only delete, while the login rows for the cid go in either case; mid 3,
				// for example, targets mps_login_3.
				if( !((ContractDeleteEvent)event).isCheck() )
				{
					if( ((ContractDeleteEvent)event).isOnlyModuleDelete() )
						deleteContractServices( event.getContractID(), mid );

					String cidStr = String.valueOf( event.getContractID() );
					ServerUtils.deleteRowsFromTable( con,
							new StringBuilder( "mps_login_" ).append( mid ).toString(),
							"cid", cidStr, "id" );
				}
			}
		}
		catch( Exception ex )
		{
			// Failures are printed and not rethrown, so the caller never sees them.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Сериализация данных договора.
	 */
	public void serializeContract(
		int cid
		, int mid
		, XMLStreamWriter tables
		, boolean onlyCurrent
		) throws SQLException, XMLStreamException
	{
		// Uses the inherited connection con and writes the mps_login_<mid> rows whose cid matches
		// into the XML writer.
		String cidStr = String.valueOf( cid );
		ServerUtils.addItemsFromRS( con, tables,
				new StringBuilder( "mps_login_" ).append( mid ).toString(),
				"cid", cidStr, null, false, null, null );
	}
		
}
