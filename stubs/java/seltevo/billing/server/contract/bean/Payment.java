// Stand-in for the billing host: a payment to a contract (row of the table contract_payment).
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

public class Payment {
	private int id;
	private int contractID;
	private BigDecimal summa;
	private Date date;
	private String comment;
	private int userID;
	private int paymentTypeID;

	public int getID() {
		return id;
	}

	void setID(int id) {
		this.id = id;
	}

	public int getContractID() {
		return contractID;
	}

	public void setContractID(int contractID) {
		this.contractID = contractID;
	}

	public BigDecimal getSumma() {
		return summa;
	}

	public void setSumma(BigDecimal summa) {
		this.summa = summa;
	}

	public Date getPaymentDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getPaymentTypeID() {
		return paymentTypeID;
	}

	public void setPaymentTypeID(int paymentTypeID) {
		this.paymentTypeID = paymentTypeID;
	}
}
