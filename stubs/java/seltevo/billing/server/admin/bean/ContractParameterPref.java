// Stand-in for the billing host: a contract parameter's description (type 1 - string, 2 - address).
package seltevo.billing.server.admin.bean;

public class ContractParameterPref {
	private final int id;
	private final int type;

	ContractParameterPref(int id, int type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}
}
