// Backend stand-in (not part of the app): publishing an activity (API.md section 5).
package backend;

import java.util.Map;

class PublishActions {

	static void register(Map<String, Action> actions) {
	}
}
