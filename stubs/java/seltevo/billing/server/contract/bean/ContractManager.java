// Stand-in for the billing host: reads contracts.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ContractManager {
	private static final Logger log = Logger.getLogger(ContractManager.class);

	private final Connection con;

	public ContractManager(Connection con) {
		this.con = con;
	}

	/**
	 * Договор по коду, null - если его нет.
	 */
	public Contract getContractById(int id) {
		try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract WHERE id=?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new Contract(rs) : null;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public Contract getContractByID(int id) {
		return getContractById(id);
	}
}
