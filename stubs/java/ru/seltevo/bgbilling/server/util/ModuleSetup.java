// Stand-in for the billing host: the configuration of one module instance (mid).
package ru.seltevo.bgbilling.server.util;

import java.util.Map;

import ru.seltevo.common.ParameterMap;

public class ModuleSetup extends ParameterMap {
	public ModuleSetup(Map<String, String> settings) {
		putAll(settings);
	}
}
