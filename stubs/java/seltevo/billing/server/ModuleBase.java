// Stand-in for the billing host: base of a module's server part (seltevo.billing.server.<module>.Module).
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class ModuleBase {
	/** соединение с базой, данное модулю хостом */
	protected Connection con;

	public void setConnection(Connection con) {
		this.con = con;
	}

	/** имя XSLT веб-страницы модуля, рядом с классом модуля */
	public abstract String getWebXSLT();

	/** пакеты модуля, в которых ищутся action.Action<Name> и action.web.Action<Name> */
	public abstract String[] getPackages();

	/**
	 * Удаляет у договора услуги этого экземпляра модуля.
	 */
	protected void deleteContractServices(int cid, int mid) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("DELETE contract_service FROM contract_service"
				+ " JOIN service ON service.id=contract_service.sid WHERE contract_service.cid=? AND service.mid=?")) {
			ps.setInt(1, cid);
			ps.setInt(2, mid);
			ps.executeUpdate();
		}
	}
}
