// Stand-in for the billing host: an event of the host's scripts, about one contract.
package seltevo.billing.server.script.bean.event;

public abstract class Event {
	private final int userId;
	private final int contractId;

	protected Event(int userId, int contractId) {
		this.userId = userId;
		this.contractId = contractId;
	}

	public int getContractID() {
		return contractId;
	}

	public String toString() {
		return getClass().getSimpleName() + " [cid=" + contractId + ", uid=" + userId + "]";
	}
}
