// Stand-in for the billing host: a set of key=value settings.
package ru.seltevo.common;

import java.util.TreeMap;

public class ParameterMap extends TreeMap<String, String> {

	public String get(String key, String def) {
		String value = get(key);
		return value != null ? value : def;
	}

	public int getInt(String key, int def) {
		return Utils.parseInt(get(key), def);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = get(key);
		return value != null ? "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()) : def;
	}

	/**
	 * Параметры, ключи которых начинаются с prefix, без префикса.
	 */
	public ParameterMap sub(String prefix) {
		ParameterMap result = new ParameterMap();
		for (java.util.Map.Entry<String, String> e : tailMap(prefix).entrySet()) {
			if (!e.getKey().startsWith(prefix)) {
				break;
			}
			result.put(e.getKey().substring(prefix.length()), e.getValue());
		}
		return result;
	}
}
