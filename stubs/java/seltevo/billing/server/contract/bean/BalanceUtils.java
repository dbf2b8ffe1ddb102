// Stand-in for the billing host: contract balances. The balance is counted from the payments (contract_payment)
// less the accounts (contract_account) each time it is read, so the stand-in keeps no balance to recalculate.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class BalanceUtils {
	private static final Logger log = Logger.getLogger(BalanceUtils.class);

	private final Connection con;

	public BalanceUtils(Connection con) {
		this.con = con;
	}

	/**
	 * Баланс договора на дату: платежи по эту дату за вычетом начислений по её месяц включительно.
	 */
	public BigDecimal getBalance(Date date, int cid) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		try (PreparedStatement ps = con.prepareStatement("SELECT"
				+ " (SELECT COALESCE(SUM(summa), 0) FROM contract_payment WHERE cid=? AND dt<=?)"
				+ " - (SELECT COALESCE(SUM(summa), 0) FROM contract_account WHERE cid=? AND yy*12+mm<=?)")) {
			ps.setInt(1, cid);
			ps.setDate(2, new java.sql.Date(date.getTime()));
			ps.setInt(3, cid);
			ps.setInt(4, cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) + 1);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return Utils.maskNull(rs.getBigDecimal(1));
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return BigDecimal.ZERO;
		}
	}

	public BigDecimal getBalance(Date date, Contract contract) {
		return getBalance(date, contract.getId());
	}

	/**
	 * Пересчёт баланса договора с даты: баланс считается при чтении, хранить нечего.
	 */
	public void updateBalance(Date date, int cid) {
	}

	/**
	 * Добавляет начисление по услуге sid за месяц даты.
	 */
	public void addContractAccount(int cid, Date date, int sid, float summa) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?,?,?,?,?)"
				+ " ON DUPLICATE KEY UPDATE summa=summa+VALUES(summa)")) {
			ps.setInt(1, cid);
			ps.setInt(2, sid);
			ps.setInt(3, cal.get(Calendar.YEAR));
			ps.setInt(4, cal.get(Calendar.MONTH) + 1);
			ps.setBigDecimal(5, new BigDecimal(Float.toString(summa)));
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
}
