// Stand-in for the billing host: stores payments in the table contract_payment.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PaymentManager {
	private final Connection con;

	public PaymentManager(Connection con) {
		this.con = con;
	}

	/**
	 * Добавляет платёж (код 0) или изменяет существующий; код нового платежа ставится в payment.
	 */
	public void updatePayment(Payment payment) throws SQLException {
		String query = payment.getID() > 0
			? "UPDATE contract_payment SET cid=?, dt=?, summa=?, pt=?, uid=?, comment=? WHERE id=?"
			: "INSERT INTO contract_payment (cid, dt, summa, pt, uid, comment) VALUES (?,?,?,?,?,?)";
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, payment.getContractID());
			ps.setDate(2, new java.sql.Date(payment.getPaymentDate().getTime()));
			ps.setBigDecimal(3, payment.getSumma());
			ps.setInt(4, payment.getPaymentTypeID());
			ps.setInt(5, payment.getUserID());
			ps.setString(6, payment.getComment());
			if (payment.getID() > 0) {
				ps.setInt(7, payment.getID());
			}
			ps.executeUpdate();
			if (payment.getID() <= 0) {
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				payment.setID(rs.getInt(1));
			}
		}
	}

	public void updatePayment2(Payment payment) throws SQLException {
		updatePayment(payment);
	}

	public void deletePayment(int id) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_payment WHERE id=?")) {
			ps.setInt(1, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Платёж по коду, null - если его нет.
	 */
	public Payment getPaymentByID(int id) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_payment WHERE id=?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Payment payment = new Payment();
			payment.setID(rs.getInt("id"));
			payment.setContractID(rs.getInt("cid"));
			payment.setDate(rs.getDate("dt"));
			payment.setSumma(rs.getBigDecimal("summa"));
			payment.setPaymentTypeID(rs.getInt("pt"));
			payment.setUserID(rs.getInt("uid"));
			payment.setComment(rs.getString("comment"));
			return payment;
		}
	}
}
