/*
 * Collects what getResponse writes: result code, message, transaction and local ids, sum, times
 * and the resolved contract, plus a parameter map.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.server.contract.bean.Contract;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;

final class MPSResponse {

	public int action;
	public int result;
	public String message;
	public String comment;
	public long id;
	public BigInteger transId;
	public Date localTime;
	public Date time;
	public String timeString;
	public BigDecimal summ;

	public String number;

	public final HashMap<String,Object> parameters;
	
	public Contract contract = null;

	public MPSResponse() {
		this.parameters = new HashMap<String,Object>(8);
	}

	/**
	 * Uses the given map itself, without copying it.
	 */
	public MPSResponse(HashMap<String,Object> parameters) {
		this.parameters = parameters;
	}

}
