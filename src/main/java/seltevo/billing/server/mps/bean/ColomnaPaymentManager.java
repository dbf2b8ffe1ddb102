/*
 * Builds the payment system's reply as an ampersand-joined list of key=value pairs, encoded as
 * cp1251. The response always starts with the result code. It adds the transaction ids and the sum
 * only for payments, and the current contract balance only when the system enables it.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.server.contract.bean.BalanceUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class ColomnaPaymentManager
	extends GenericOSMPPaymentManager
{
	public ColomnaPaymentManager()
	{
		// Passes null for every argument of the parent constructor.
		super(null, null, null, null, null, null);
	}

	private static final Pattern patPlus = Pattern.compile("\\+");
	private static final Pattern patStar = Pattern.compile("\\*");

	private static String enc(String value)
		throws UnsupportedEncodingException
	{

		return value;
	}

	@Override
	protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// Each pair ends with '&', so a reply with only a result and a comment reads
			// "result=0&comment=...&" until the last character is trimmed below.
			sb.append("result").append('=').append(enc(String.valueOf(response.result))).append('&');
			if (response.transId != null)
				sb.append(resultTxnID).append('=').append(enc(String.valueOf(response.transId))).append('&');
			// 2 - платеж
			if (response.action == ACTION_PAY)
			{
				sb.append(resultPrvTxnID).append('=').append(enc(String.valueOf(response.id))).append('&');
				sb.append("sum").append('=').append(enc(Utils.formatCost(response.summ))).append('&');
			}
			if (response.message != null)
				sb.append("comment").append('=').append(enc(response.message)).append('&');
			// The balance is read as of the current moment, and only when the system flag is set
			// and both a contract and a transaction id are present.
			if(system != null && system.extAddBalanceInfo && response.contract != null && response.transId != null)
			{
				BigDecimal balance = new BalanceUtils(con).getBalance(new Date(), response.contract.getID());
				sb.append("account_balance").append('=').append(enc(Utils.formatCost(balance))).append('&');
			}
			if (sb.length() > 0)
				sb.setLength(sb.length() - 1);
			return sb.toString().getBytes(getEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// If cp1251 cannot be used, the same text is encoded with the platform default
			// charset.
			return sb.toString().getBytes();
		}
	}

	@Override
	public String getEncoding()
	{
		return "cp1251";
	}

}
