// Stand-in for the billing host: reads the contract parameters' descriptions (contract_parameter_pref).
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContractParameterPrefManager {
	private static final Logger log = Logger.getLogger(ContractParameterPrefManager.class);

	private final Connection con;

	public ContractParameterPrefManager(Connection con) {
		this.con = con;
	}

	/**
	 * Параметры договора типа type, 0 - всех типов.
	 */
	public List<ContractParameterPref> getContractParameterPrefList(int type) {
		List<ContractParameterPref> result = new ArrayList<ContractParameterPref>();
		try (ResultSet rs = con.createStatement().executeQuery("SELECT id, type FROM contract_parameter_pref"
				+ (type > 0 ? " WHERE type=" + type : "") + " ORDER BY id")) {
			while (rs.next()) {
				result.add(new ContractParameterPref(rs.getInt(1), rs.getInt(2)));
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}
}
