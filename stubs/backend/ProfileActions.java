// Backend stand-in (not part of the app): personal center and profile (API.md section 9).
package backend;

import java.util.Map;

class ProfileActions {

	static void register(Map<String, Action> actions) {
	}
}
