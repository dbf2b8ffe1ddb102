/*
 * Holds four separate lists of payments, each of which starts empty and can be read or replaced
 * independently.
 */
package seltevo.billing.server.mps.bean;

import java.util.ArrayList;
import java.util.List;

public class ProcessRegister {
	/**
	 * Getters return the held list itself, so callers can add to it directly; setters replace a
	 * list wholesale without checking for null.
	 */
	private List<MPSPayment> missingPayments = new ArrayList<>();
	private List<MPSPayment> extraPayments = new ArrayList<>();
	private List<MPSPayment> cancelledPayments = new ArrayList<>();
	private List<MPSPayment> differingPayments = new ArrayList<>();
	
	public List<MPSPayment> getMissingPayments() {
		return missingPayments;
	}
	public void setMissingPayments(List<MPSPayment> missingPayments) {
		this.missingPayments = missingPayments;
	}
	public List<MPSPayment> getExtraPayments() {
		return extraPayments;
	}
	public void setExtraPayments(List<MPSPayment> extraPayments) {
		this.extraPayments = extraPayments;
	}
	public List<MPSPayment> getCancelledPayments() {
		return cancelledPayments;
	}
	public void setCancelledPayments(List<MPSPayment> cancelledPayments) {
		this.cancelledPayments = cancelledPayments;
	}
	public List<MPSPayment> getDifferingPayments() {
		return differingPayments;
	}
	public void setDifferingPayments(List<MPSPayment> differingPayments) {
		this.differingPayments = differingPayments;
	}
}
