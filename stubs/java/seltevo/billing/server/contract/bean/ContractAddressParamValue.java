// Stand-in for the billing host: the value of a contract's address parameter.
package seltevo.billing.server.contract.bean;

public class ContractAddressParamValue {
	private final String address;

	ContractAddressParamValue(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
