// Stand-in for the billing host's admin client: a request to the server's executer: module, mid, action and
// the action's attributes, sent as the parameters of one HTTP POST.
package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public void setModule(String module) {
		parameters.put("module", module);
	}

	public void setModuleID(int mid) {
		parameters.put("mid", String.valueOf(mid));
	}

	public void setAction(String action) {
		parameters.put("action", action);
	}

	public void setAttribute(String name, String value) {
		parameters.put(name, value);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
