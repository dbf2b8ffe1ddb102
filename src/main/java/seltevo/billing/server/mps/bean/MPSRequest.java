/*
 * Holds one parsed gateway request: the action, the account number with and without its type
 * prefix, the sum, the transaction id and the time. It also keeps the connection, identifiers,
 * HTTP request and system config it was built with, plus a small parameter map. parseRequest fills
 * the fields and checkValid reads them.
 */
package seltevo.billing.server.mps.bean;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

final class MPSRequest {
	/**
	 * parseRequest sets only ACTION_CHECK or ACTION_PAYMENT.
	 */
	public static final int ACTION_CHECK = 1;
	public static final int ACTION_PAYMENT = 2;
	public static final int ACTION_STATUS = 3;
	public static final int ACTION_CANCEL = 4;

	/**
	 * 0 when the command was not recognised.
	 */
	protected int action;
	protected String number;
	protected String rawNumber;
	protected int type;

	protected BigDecimal summ;
	protected BigInteger transId;
	protected String sessionId;
	protected Date time;
	protected String timeString;
	protected String comment;
	protected boolean testMode;

	final Connection con;
	final int mid;
	final int mpsId;
	final HttpServletRequest request;
	final Conf.MPSSystem system;
	public final HashMap<String,Object> parameters;

	public MPSRequest(Connection con, int mid, int mpsId, HttpServletRequest request, Conf.MPSSystem system) {
		this.con = con;
		this.mid = mid;
		this.mpsId = mpsId;
		this.request = request;
		this.system = system;
		this.parameters = new HashMap<String,Object>(8);
	}
}
