// Stand-in for the billing host: reads contract parameters (string: contract_parameter_string,
// address: contract_parameter_address).
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ContractParameterManager {
	private static final Logger log = Logger.getLogger(ContractParameterManager.class);

	private final Connection con;

	public ContractParameterManager(Connection con) {
		this.con = con;
	}

	private String getValue(String table, String column, int cid, int pid) {
		try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM " + table + " WHERE cid=? AND pid=?")) {
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/** null, если параметр не задан */
	public String getStringParam(int cid, int pid) {
		return getValue("contract_parameter_string", "val", cid, pid);
	}

	/** null, если параметр не задан */
	public ContractAddressParamValue getAddressParam(int cid, int pid) {
		String address = getValue("contract_parameter_address", "address", cid, pid);
		return address != null ? new ContractAddressParamValue(address) : null;
	}
}
