// Backend stand-in (not part of the app): rankings (API.md section 10).
package backend;

import java.util.Map;

class RankActions {

	static void register(Map<String, Action> actions) {
	}
}
