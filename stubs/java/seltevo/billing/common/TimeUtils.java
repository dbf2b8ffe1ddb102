// Stand-in for the billing host: date formatting, parsing and conversions.
package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {

	public static String format(Date date, String pattern) {
		return date != null ? new SimpleDateFormat(pattern).format(date) : "";
	}

	/**
	 * null, если строка не разбирается по шаблону.
	 */
	public static Date parseDate(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	public static Date convertStringToDate(String value, String pattern) {
		return parseDate(value, pattern);
	}

	public static String formatSQLDate(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	public static Timestamp convertDateToTimestamp(Date date) {
		return date != null ? new Timestamp(date.getTime()) : null;
	}

	public static Date convertTimestampToDate(Timestamp time) {
		return time != null ? new Date(time.getTime()) : null;
	}

	public static java.sql.Date convertCalendarToSqlDate(Calendar calendar) {
		return new java.sql.Date(calendar.getTimeInMillis());
	}

	public static Calendar convertDateToCalendar(Date date) {
		if (date == null) {
			return null;
		}
		Calendar result = new GregorianCalendar();
		result.setTime(date);
		return result;
	}
}
