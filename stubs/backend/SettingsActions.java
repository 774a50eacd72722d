// Backend stand-in (not part of the app): settings and version (API.md section 11).
package backend;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The published versions are the rows of table "appversion" (data.json): {id, version, build,
 * force_update, url, update_url}; id "2" is the production release, "1" the development one. The
 * addresses point at files the server serves (a placeholder APK in stubs/backend/files).
 */
class SettingsActions {

	/** 正式版的 id（VersionInfoActivity.proVerID） */
	static final String RELEASE_ID = "2";

	static void register(Map<String, Action> actions) {
		actions.put("getAppInfo", SettingsActions::getAppInfo);
		actions.put("v1/appversion", SettingsActions::appVersion);
	}

	/** city, uid, latitude, longitude: the production release's version and download address. */
	static JsonObject getAppInfo(Request req) {
		JsonObject release = req.store().find("appversion", "id", RELEASE_ID);
		if (release == null) {
			return Action.fail("暂无版本信息");
		}
		JsonObject json = Action.ok();
		json.addProperty("version", release.get("version").getAsString());
		json.addProperty("url", release.get("url").getAsString());
		return json;
	}

	/** id (from the path v1/appversion/{id}): that release's build, version, force_update, update_url. */
	static JsonObject appVersion(Request req) {
		JsonObject release = req.store().find("appversion", "id", req.param("id"));
		if (release == null) {
			return Action.fail("暂无版本信息");
		}
		JsonObject json = Action.ok();
		for (String key : new String[] { "build", "version", "force_update", "update_url" }) {
			json.add(key, release.get(key));
		}
		return json;
	}
}
