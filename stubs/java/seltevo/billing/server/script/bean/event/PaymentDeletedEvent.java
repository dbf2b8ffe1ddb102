// Stand-in for the billing host: a payment was deleted (null if it was not found).
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

public class PaymentDeletedEvent extends Event {
	public PaymentDeletedEvent(int userId, Payment payment) {
		super(userId, payment != null ? payment.getContractID() : 0);
	}
}
