// Stand-in for the billing host: database helpers of the server.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import seltevo.billing.common.TimeUtils;

public class ServerUtils {

	/**
	 * Имя помесячной таблицы модуля: prefix_mid_YYYYMM.
	 */
	public static String getModuleMonthTableName(String prefix, Date date, int mid) {
		return prefix + "_" + mid + "_" + TimeUtils.format(date, "yyyyMM");
	}

	public static boolean tableExists(Connection con, String tableName) {
		try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, tableName, new String[] { "TABLE" })) {
			return rs.next();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Значение LAST_INSERT_ID, выставленное выполненным запросом, или -1, если запрос не изменил ни одной строки.
	 */
	public static int lastInsertId(PreparedStatement ps) throws SQLException {
		if (ps.getUpdateCount() < 1) {
			return -1;
		}
		try (ResultSet rs = ps.getGeneratedKeys()) {
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	public static void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Удаляет строки таблицы, где field=value, по одной по ключу keyField; возвращает число удалённых.
	 */
	public static int deleteRowsFromTable(Connection con, String table, String field, String value, String keyField) throws SQLException {
		List<String> keys = new ArrayList<String>();
		try (PreparedStatement ps = con.prepareStatement("SELECT " + keyField + " FROM " + table + " WHERE " + field + "=?")) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				keys.add(rs.getString(1));
			}
		}
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE " + keyField + "=?")) {
			for (String key : keys) {
				ps.setString(1, key);
				ps.executeUpdate();
			}
		}
		return keys.size();
	}

	/**
	 * Пишет строки таблицы, где field=value (и условие where, если задано), элементами row с колонками в атрибутах
	 * внутри элемента table; onlyCurrent - только строки, действующие сегодня по колонкам периода date1 и date2.
	 */
	public static void addItemsFromRS(Connection con, XMLStreamWriter writer, String table, String field, String value,
			String where, boolean onlyCurrent, String date1, String date2) throws SQLException, XMLStreamException {
		StringBuilder query = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(field).append("=?");
		if (where != null) {
			query.append(" AND (").append(where).append(")");
		}
		if (onlyCurrent && date1 != null && date2 != null) {
			query.append(" AND ").append(date1).append("<=CURDATE() AND (").append(date2).append(" IS NULL OR ").append(date2).append(">=CURDATE())");
		}
		try (PreparedStatement ps = con.prepareStatement(query.toString())) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			writer.writeStartElement("table");
			writer.writeAttribute("name", table);
			while (rs.next()) {
				writer.writeEmptyElement("row");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					writer.writeAttribute(md.getColumnLabel(i), String.valueOf(rs.getString(i)));
				}
			}
			writer.writeEndElement();
		}
	}
}
