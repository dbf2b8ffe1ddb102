// Stand-in for the billing host: common string, number and byte helpers.
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Utils {

	public static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	public static int parseInt(String value, int def) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String value, long def) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static BigDecimal parseBigDecimal(String value, BigDecimal def) {
		try {
			return new BigDecimal(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean notEmptyString(String value) {
		return value != null && value.length() > 0;
	}

	public static boolean notBlankString(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static String maskNull(String value) {
		return value != null ? value : "";
	}

	public static BigDecimal maskNull(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}

	/**
	 * Сумма с двумя знаками после точки.
	 */
	public static String formatCost(BigDecimal value) {
		return maskNull(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Список значений через запятую.
	 */
	public static List<String> toList(String value) {
		List<String> result = new ArrayList<String>();
		for (String item : maskNull(value).split(",")) {
			if (item.trim().length() > 0) {
				result.add(item.trim());
			}
		}
		return result;
	}

	/**
	 * Номера битов через запятую ("1,3") в битовую маску.
	 */
	public static long enumToMask(String value) {
		long mask = 0;
		for (String item : toList(value)) {
			mask |= 1L << parseInt(item, 0);
		}
		return mask;
	}

	/**
	 * Строка Base64 в строку, байт на символ (ISO-8859-1).
	 */
	public static String base64Decode(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Строка, прочитанная байт на символ, в строку указанной кодировки.
	 */
	public static String charsetConvert(String value, String encoding) throws UnsupportedEncodingException {
		return new String(value.getBytes(StandardCharsets.ISO_8859_1), encoding);
	}

	/**
	 * MD5 строки в указанной кодировке, шестнадцатеричными строчными.
	 */
	public static String getDigest(String value, String encoding) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return bytesToHexString(md.digest(value.getBytes(encoding))).toLowerCase();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String bytesToHexString(byte[] value) {
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (byte b : value) {
			sb.append(HEX[(b & 0xf0) >> 4]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static String bytesToString(byte[] value) {
		return bytesToHexString(value);
	}

	public static byte[] readByBlock(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toByteArray();
		}
	}
}
