/*
 * Reconciles payments with a payment system's register. With param and a non-empty payments XML,
 * it parses the XML and asks MPSPaymentManager to add, cancel or restore the listed payments.
 * Otherwise it processes an uploaded register file for a date range and renders four tables of
 * differences. Both modes need mpsId > 0 and mid >= 0.
 */
package seltevo.billing.server.mps.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.mps.action.base.ActionBase;
import seltevo.billing.server.mps.bean.MPSPayment;
import seltevo.billing.server.mps.bean.MPSPaymentManager;
import seltevo.billing.server.mps.bean.ProcessRegister;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обработка файлов сверок из МПС.
 */
public class ActionRevisePayments extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		String param = getParameter( "param" );
		String payments = getParameter( "payments" );
		int mpsId = getIntParameter("system", 0);
		
		if (mid >= 0 && mpsId > 0)
		{
			// This mode is chosen only when param is present and payments is non-empty; anything
			// else falls through to the register-file mode.
			if( param != null && payments != null && payments.length() > 0 )
			{
				DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
				dFactory.setNamespaceAware( true );
	
				try
				{
					// запрет DOCTYPE защищает от внешних сущностей в присланном XML
					dFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
					// The XML text is encoded to Cp1251 bytes before the parser reads it.
					ByteArrayInputStream bis = new ByteArrayInputStream( payments.getBytes( "Cp1251" ) );
					DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
					Document doc = docBuilder.parse( bis );

					MPSPaymentManager man = MPSPaymentManager.getInstance(mpsId, setup, mid);
					
					// A param other than add, cancel or restore is parsed but changes nothing.
					if( "add".equals( param ) )
						man.reviseAddPayments( con, mid, mpsId, setup, doc );
					else if( "cancel".equals( param ) )
						man.reviseCancelPayments( con, mid, mpsId, doc );
					else if( "restore".equals( param ) )
						man.reviseRestorePayments( con, mid, mpsId, setup, doc );
				}
				catch( Exception e )
				{
					// Every failure here, parse errors and the manager's own exceptions alike, is
					// rethrown as a BGException carrying only its message.
					e.printStackTrace();
					throw new BGException( e.getMessage() );
				}
			}
			else
			{
				String fileName = getParameter( "fileName" );
				String file = getParameter( "file" );
				// Dates are converted first, so the null check below tests the converted
				// Calendars.
				Calendar from = TimeUtils.convertDateToCalendar( getDateParameter( "from" ) );
				Calendar until = TimeUtils.convertDateToCalendar( getDateParameter( "until" ) );
				
				
				// File text, file name and both dates are all required.
				if( file == null || fileName == null || from == null || until == null )
					throw new BGIllegalArgumentException();
				
				try
				{
					ProcessRegister result = MPSPaymentManager.processRegister(mpsId, file, fileName, from, until, setup, con, mid);
					// A null result builds no tables.
					if( result != null )
					{
						// Mapping: sup_table holds missing payments, mis_table extra ones,
						// can_table cancelled ones and dis_table differing ones.
						buildTable( "sup_table", result.getMissingPayments() );
						buildTable( "mis_table", result.getExtraPayments() );
						buildTable( "can_table", result.getCancelledPayments() );
						buildTable( "dis_table", result.getDifferingPayments() );
					}
				}
				catch( BaseException e )
				{
					throw new BGException( e.getMessage() );
				}
			}
		}
		else
			throw new BGIllegalArgumentException();
	}

	/**
	 * Appends one table under rootNode; an empty list gives an empty data element. Rows carry the
	 * payment list's fields plus pid, sums use the '.' format with two to four decimals, and any
	 * status other than PAYMENT_PAYED shows as отменен.
	 */
	private void buildTable( String nodeName, List<MPSPayment> paymentList )
	{
		Element table = createElement( rootNode, nodeName );
		Element data = createElement( table, "data" );

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( '.' );
		DecimalFormat df = new DecimalFormat( "########0.00##", dfs );
		Element row;
		for( MPSPayment payment : paymentList )
		{
			row = createElement( data, "row" );
			row.setAttribute( "id", String.valueOf( payment.getId() ) );
			row.setAttribute( "cid", String.valueOf( payment.getCid() ) );
			row.setAttribute( "trans", String.valueOf( payment.getTransId() ) );
			row.setAttribute( "summ", df.format( payment.getSumm() ) );
			row.setAttribute( "pid", String.valueOf( payment.getPaymentId() ) );
			row.setAttribute( "date", TimeUtils.format( payment.getTime(), "dd.MM.yyyy HH:mm:ss" ) );
			row.setAttribute( "comment", payment.getComment() );
			row.setAttribute( "contract", payment.getContract() );
			row.setAttribute( "status", payment.getStatus() == MPSPaymentManager.PAYMENT_PAYED ? "проведен" : "отменен" );
			row.setAttribute( "rawNumber", payment.getRawNumber() );
			row.setAttribute( "type", String.valueOf( payment.getType() ) );
		}
	}
}
