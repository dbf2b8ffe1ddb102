// Stand-in for the billing host: base of a module's configuration object, made by Setup.getConfig.
package seltevo.billing.server.util;

import java.lang.reflect.Array;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class Config {
	protected static final Logger log = Logger.getLogger(Config.class);

	public Config(int mid, ModuleSetup setup, Setup serverSetup) {
	}

	@SuppressWarnings("unchecked")
	protected static <T> T[] toArray(List<T> list, Class<T> type) {
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	protected static int[] intListToArray(List<Integer> list) {
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	protected static long[] longListToArray(List<Long> list) {
		return list.stream().mapToLong(Long::longValue).toArray();
	}

	protected static Pattern[] patternListToArray(List<Pattern> list) {
		return toArray(list, Pattern.class);
	}

	protected static String[] stringListToArray(List<String> list) {
		return toArray(list, String.class);
	}
}
