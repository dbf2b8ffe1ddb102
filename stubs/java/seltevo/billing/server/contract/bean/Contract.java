// Stand-in for the billing host: a contract (row of the table contract).
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Contract {
	private final int id;
	private final String title;
	private final String comment;
	private final long groups;
	private final int balanceMode;
	private final BigDecimal balanceLimit;

	Contract(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		title = rs.getString("title");
		comment = rs.getString("comment");
		groups = rs.getLong("gr");
		balanceMode = rs.getInt("balance_mode");
		balanceLimit = rs.getBigDecimal("balance_limit");
	}

	public int getId() {
		return id;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getComment() {
		return comment;
	}

	/** битовая маска групп договора */
	public long getGroups() {
		return groups;
	}

	/** 1 - баланс не может уйти ниже лимита */
	public int getBalanceMode() {
		return balanceMode;
	}

	public BigDecimal getBalanceLimit() {
		return balanceLimit;
	}
}
