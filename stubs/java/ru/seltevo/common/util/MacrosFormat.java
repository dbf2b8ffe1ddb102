// Stand-in for the billing host: expands macros ${name} and ${name(arg, ...)} in a text through invoke().
package ru.seltevo.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public abstract class MacrosFormat {
	private static final Pattern MACROS = Pattern.compile("\\$\\{(\\w+)(?:\\(([^)]*)\\))?\\}");

	public String format(String text) {
		Matcher m = MACROS.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object[] args = m.group(2) == null || m.group(2).trim().isEmpty() ? new Object[0] : m.group(2).trim().split("\\s*,\\s*");
			Object value = invoke(m.group(1), args);
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? String.valueOf(value) : ""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	protected abstract Object invoke(String macros, Object[] args);

	protected int getInt(Object[] args, int index, int def) {
		return index < args.length ? Utils.parseInt(String.valueOf(args[index]), def) : def;
	}
}
