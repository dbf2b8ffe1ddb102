package seltevo.billing.server.mps.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Поиск договора по номеру из запроса платежной системы, по одному способу на Conf.SearchType.
 * Возвращает код договора, 0 - если договор не найден.
 */
final class FindContractUtils {
	private static final Logger log = Logger.getLogger("server");

	/**
	 * Binds params to placeholders 1, 2, … in the order given. Returns the first column of the
	 * first row, or 0 when no row matches. An SQLException is logged and rethrown unchecked, so a
	 * failed query never reads as "not found".
	 */
	private static int findContract(Connection con, String query, Object... params) {
		try (PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			// When several rows match, the first one the database returns wins.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}

	/** по номеру MPS договора (таблица mps_login_<mid>) */
	static int findContractByMPSLogin(Connection con, int mid, String number) {
		// A table name cannot be a bind parameter, so mid is concatenated into it. Being an int,
		// it adds only digits, e.g. mid 1 gives mps_login_1.
		return findContract(con, "SELECT cid FROM mps_login_" + mid + " WHERE id=?", number);
	}

	/** по номеру (названию) договора */
	static int findContractByTitle(Connection con, String title) {
		return findContract(con, "SELECT id FROM contract WHERE title=?", title);
	}

	/** по логину в модуле mid */
	static int findContractByLogin(Connection con, int mid, String login) {
		return findContract(con, "SELECT cid FROM module_login WHERE mid=? AND login=?", mid, login);
	}

	/** по номеру телефонии в модуле mid */
	static int findContractByVoice(Connection con, int mid, String number) {
		return findContract(con, "SELECT cid FROM module_voice WHERE mid=? AND number=?", mid, number);
	}

	/** по адресу электронной почты договора */
	static int findContractByEmail(Connection con, String email) {
		return findContract(con, "SELECT cid FROM contract_parameter_email WHERE email=?", email);
	}

	/** по номеру телефона в модуле mid */
	static int findContractByPhone(Connection con, int mid, String number) {
		return findContract(con, "SELECT cid FROM module_phone WHERE mid=? AND number=?", mid, number);
	}

	/** по значению строкового параметра договора pid */
	static int findContractByParameter(Connection con, int pid, String value) {
		return findContract(con, "SELECT cid FROM contract_parameter_string WHERE pid=? AND val=?", pid, value);
	}
}
