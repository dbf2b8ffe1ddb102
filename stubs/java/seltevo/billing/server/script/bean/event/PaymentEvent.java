// Stand-in for the billing host: a payment was added.
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

public class PaymentEvent extends Event {
	public PaymentEvent(int userId, Payment payment) {
		super(userId, payment.getContractID());
	}
}
