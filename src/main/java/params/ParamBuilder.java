/*
 * Copies the session's usr_module_map_mode user-info value into a new mutable map under the same
 * key, building a fresh map on every call.
 */
package params;

import app.net.status.SessionClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of the session settings that are kept after login.
 */
public class ParamBuilder {

	public Map<String, Object> build(SessionClient client) {
		Map<String, Object> params = new HashMap<>();
		params.put("usr_module_map_mode", client.getUserInfoValue("usr_module_map_mode"));
		return params;
	}
}
