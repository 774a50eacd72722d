// Backend stand-in (not part of the app): hot venues and users (API.md section 6).
package backend;

import java.util.Map;

class HotActions {

	static void register(Map<String, Action> actions) {
	}
}
