// Backend stand-in (not part of the app): one server action, plus the JSON envelope helpers.
package backend;

import com.google.gson.JsonObject;

/**
 * Handles "/<action>". A thrown exception becomes {"status":"ERROR","msg":<its message>}.
 */
@FunctionalInterface
public interface Action {

	JsonObject handle(Request req) throws Exception;

	/** A new response with status "OK"; the action adds its keys. */
	static JsonObject ok() {
		JsonObject json = new JsonObject();
		json.addProperty("status", "OK");
		return json;
	}

	/** {"status":"ERROR","msg":msg} -- the app shows msg to the user. */
	static JsonObject fail(String msg) {
		JsonObject json = new JsonObject();
		json.addProperty("status", "ERROR");
		json.addProperty("msg", msg);
		return json;
	}
}
