/*
 * Lists one payment system's payments for a date range, filtered by type and an optional group
 * mask. The result is either paged XML rows with totals or, when contentType is text/csv, a full
 * CSV download written straight to the response stream.
 */
package seltevo.billing.server.mps.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.mps.action.base.ActionBase;
import seltevo.billing.server.mps.bean.MPSPayment;
import seltevo.billing.server.mps.bean.MPSPaymentManager;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Поиск платежей.
 * 
 */
public class ActionPaymentList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Page page = getPage();
		
		Date from = getDateParameter( "from" );
		Date until = getDateParameter( "until" );
		int type = getIntParameter( "type", 0 );
		
		{
			int service = getIntParameter( "system", 0 );
			String grMask = getParameter("gr");
			
			// An empty gr leaves the mask at 0; otherwise Utils.enumToMask turns the listed values
			// into a bit mask.
			long gr = 0;
			
			if (Utils.notEmptyString(grMask))
				gr = Utils.enumToMask(grMask);
				
			// A positive system and a from date are both required, or BGIllegalArgumentException
			// is thrown; until may be null and is passed on unchanged.
			if( service > 0 && from != null )
			{
				MPSPaymentManager manager = MPSPaymentManager.getInstance( service, setup, mid );

				// Forces a '.' separator whatever the locale; the pattern keeps two to four
				// fraction digits, so 12.5 prints 12.50 and 3.14159 prints 3.1416.
				DecimalFormatSymbols dfs = new DecimalFormatSymbols();
				dfs.setDecimalSeparator( '.' );
				DecimalFormat df = new DecimalFormat( "########0.00##", dfs );
				
				if( "text/csv".equals( getParameter( "contentType" ) ) )
				{
					
					//просить все записи (чтобы показать результат в текстовом виде)
					page = new Page(0, 0);
					
					MPSPaymentManager.MPSPaymentList paymentList = manager.getPaymentList(
							con, mid, service, from, until, type, gr, page );
					request.setAttribute( "contentType", "binary" );
					// The writer below encodes as Cp1251 to match this declared windows-1251
					// charset.
					response.setContentType( "text/csv; charset=windows-1251" );
					try
					{
						// Separator comes from mps.save.field.separator, default ';'.
						String separator = moduleSetup.get( "mps.save.field.separator", ";" );
						PrintWriter w = new PrintWriter( new OutputStreamWriter( response.getOutputStream(), "Cp1251" ) );

						// Each line holds id, transaction id, time, raw number, sum, numeric
						// status, contract, cid and payment id, ended by a bare newline.
						for( MPSPayment payment : paymentList.paymentList )
						{
							w.print( payment.getId() );
							w.print( separator );
							w.print( payment.getTransId() );
							w.print( separator );
							w.print( TimeUtils.format( payment.getTime(), "dd.MM.yyyy HH:mm:ss" ) );
							w.print( separator );
							w.print( payment.getRawNumber() );
							w.print( separator );
							w.print( df.format( payment.getSumm() ) );
							w.print( separator );
							w.print( payment.getStatus() );
							w.print( separator );
							w.print( payment.getContract() );
							w.print( separator );
							w.print( payment.getCid() );
							w.print( separator );
							w.print( payment.getPaymentId() );
							w.print( '\n' );
						}
						// The writer is flushed but not closed, and exceptions while writing are
						// printed, not rethrown.
						w.flush();
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
					}
				}
				else
				{
					MPSPaymentManager.MPSPaymentList paymentList = manager.getPaymentList(
							con, mid, service, from, until, type, gr, page );
					// Unlike the CSV, status is shown as text: only PAYMENT_PAYED appears as
					// проведен and every other value as отменен.
					Element table = createElement( rootNode, "table" );
					Element data = createElement( table, "data" );
					for( MPSPayment payment : paymentList.paymentList )
					{
						Element row = createElement( data, "row" );
						row.setAttribute( "id", String.valueOf( payment.getId() ) );
						row.setAttribute( "cid", String.valueOf( payment.getCid() ) );
						row.setAttribute( "trans", String.valueOf( payment.getTransId() ) );
						row.setAttribute( "summ", df.format( payment.getSumm() ) );
						row.setAttribute( "date", TimeUtils.format( payment.getTime(), "dd.MM.yyyy HH:mm:ss" ) );
						row.setAttribute( "comment", payment.getComment() );
						row.setAttribute( "contract", payment.getContract() );
						row.setAttribute( "status", payment.getStatus() == MPSPaymentManager.PAYMENT_PAYED ? "проведен" : "отменен" );
						row.setAttribute( "rawNumber", payment.getRawNumber() );
						row.setAttribute( "type", String.valueOf( payment.getType() ) );
					}
					// Count and total are read from the manager's list rather than summed from
					// these rows.
					table.setAttribute( "pays", String.valueOf( paymentList.numberPayed ) );
					table.setAttribute( "summa", Utils.formatCost( paymentList.totalPayed ) );
 					setPageAttribute( table, paymentList.page );
				}
			}
			else
				throw new BGIllegalArgumentException();
		}
	}
}
