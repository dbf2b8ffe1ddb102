/*
 * Mutable holder for one payment, filled either from a registry file line by
 * getPaymentListFromFile or from a stored record found by transaction id. It carries the stored id
 * and contract id, the sum, the gateway time and local time, the status, the gateway transaction
 * id, and the account number both with and without its digit type prefix. Two string forms are
 * provided: one for stored payments that marks cancelled ones, and one for registry entries.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Date;

public final class MPSPayment {
	private int id;
	private int cid;
	private BigDecimal summ;
	private Date time;
	private Date localTime;
	private int status;
	/**
	 * Kept as a string; the long setter converts to decimal text, so an unparsed file id of 0
	 * becomes "0".
	 */
	private String transId;
	private int paymentId;
	private String number;
	/**
	 * Digit taken from an "N_" account prefix; 0 when there is none.
	 */
	private int type;
	private String comment;
	private String contract;
	/**
	 * Account as received, prefix included; number holds it with the prefix removed.
	 */
	private String rawNumber;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getContract() {
		return contract;
	}

	public void setContract(String contract) {
		this.contract = contract;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public BigDecimal getSumm() {
		return summ;
	}

	public void setSumm(BigDecimal summ) {
		this.summ = summ;
	}

	public void setTransId(long transId) {
		this.transId = Long.toString(transId, 10);
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransId() {
		return transId;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public Date getLocalTime() {
		return localTime;
	}

	public void setLocalTime(Date localTime) {
		this.localTime = localTime;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * Adds a cancelled marker whenever status is anything other than PAYMENT_PAYED.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[id(authcode)=");buffer.append(id);
		buffer.append(" cid=");buffer.append(cid);
		buffer.append(" summ=");buffer.append(summ);
		buffer.append(" txn(receipt)=");buffer.append(transId);
		buffer.append(" pid=");buffer.append(paymentId);
		buffer.append(" time=");buffer.append(TimeUtils.format(time, "dd.MM.yyyy HH:mm:ss"));
		if(status!=MPSPaymentManager.PAYMENT_PAYED) buffer.append(" ОТМЕНЕН");
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Shows the fields a registry line supplies: number, type, transaction id, sum and time.
	 */
	public String toStringReg() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[number=");buffer.append(number);
		buffer.append(" type=");buffer.append(type);
		buffer.append(" txn(receipt)=");buffer.append(transId);
		buffer.append(" summ=");buffer.append(summ);
		buffer.append(" time=");buffer.append(TimeUtils.format(time, "dd.MM.yyyy HH:mm:ss"));
		buffer.append("]");
		return buffer.toString();
	}

	public String getRawNumber() {
		return rawNumber;
	}

	public void setRawNumber(String rawNumber) {
		this.rawNumber = rawNumber;
	}
}
