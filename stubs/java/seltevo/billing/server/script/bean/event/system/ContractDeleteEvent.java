// Stand-in for the billing host: a contract, or only this module of it, is being deleted;
// a check event asks whether it may be, and changes nothing.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

public class ContractDeleteEvent extends Event {
	private final boolean check;
	private final boolean onlyModuleDelete;

	public ContractDeleteEvent(int userId, int contractId, boolean check, boolean onlyModuleDelete) {
		super(userId, contractId);
		this.check = check;
		this.onlyModuleDelete = onlyModuleDelete;
	}

	public boolean isCheck() {
		return check;
	}

	public boolean isOnlyModuleDelete() {
		return onlyModuleDelete;
	}
}
