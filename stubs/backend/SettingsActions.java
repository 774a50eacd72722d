// Backend stand-in (not part of the app): settings and version (API.md section 11).
package backend;

import java.util.Map;

class SettingsActions {

	static void register(Map<String, Action> actions) {
	}
}
