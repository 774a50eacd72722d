// Backend stand-in (not part of the app): the server's in-memory data, seeded from data.json.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Tables of JSON rows by name. Every top-level array of data.json seeds the table of the same
 * name; a string value "/files/<name>" in a seeded row becomes fileUrl(name), and the file
 * stubs/backend/files/<name> (if there is one) is put in {@link #files}.
 * <p>
 * Tables the actions share (every id is a string):
 * <ul>
 * <li>users: the UserInfo keys (uid, id = uid, mobile, nickname, sex 0 男 / 1 女, birthday, uicon,
 * city, height, weight, intro, hobby, school, company, isCoach "0"/"1", coach_bid) plus password,
 * latitude, longitude (as doubles), easemob, easemobpasswd, inviter (uid or ""), flower_total,
 * create_time, updateTime, lastLogin</li>
 * <li>follows {uid, ruid, create_time}: uid follows ruid; flowers {uid, to, create_time};
 * invites {owner, uid, create_time}: owner invites uid</li>
 * <li>acts: the ActInfo keys (aid, uid = creator, ...) plus valid "1" open / "0" closed, create_time;
 * act_users {id, aid, uid, status "0" signed up / "1" picked, create_time};
 * comments {cid, aid, uid, content, create_time}</li>
 * <li>shops (seeded venues, BusInfo keys); collects {uid, bid}</li>
 * <li>auctions (seeded); bids {autoId, uid, price, create_time}</li>
 * <li>msgs, see {@link #message}</li>
 * </ul>
 */
public class Store {

	/** 文件名 → 内容，由 /files/<name> 提供 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	private final int port;

	Store(int port) {
		this.port = port;
		seed();
	}

	/** The rows of a table; a table nobody has filled yet is empty. */
	public synchronized List<JsonObject> table(String name) {
		List<JsonObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JsonObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** The first row whose key has the value (compared as text), or null. */
	public synchronized JsonObject find(String table, String key, String value) {
		for (JsonObject row : table(table)) {
			JsonElement field = row.get(key);
			if (field != null && field.isJsonPrimitive() && field.getAsString().equals(value)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * A new id for a row of the table: one more than the table's row count at the first call,
	 * then counting up (seeded rows are numbered 1..n).
	 */
	public synchronized String nextId(String table) {
		Integer last = lastIds.get(table);
		int id = (last == null ? table(table).size() : last) + 1;
		lastIds.put(table, id);
		return String.valueOf(id);
	}

	/** The address the server serves a stored file at. */
	public String fileUrl(String name) {
		return "http://127.0.0.1:" + port + "/files/" + name;
	}

	/** Keeps the bytes as /files/name and returns their address. */
	public String saveFile(String name, byte[] bytes) {
		files.put(name, bytes);
		return fileUrl(name);
	}

	/**
	 * Adds an unread message to table "msgs". type: "1" 新报名 | "2" 新粉丝 | "3" 新邀请 | "4" 新评论.
	 */
	public synchronized void message(String type, String toUid, String fromUid, String aid, String content) {
		JsonObject msg = new JsonObject();
		msg.addProperty("mid", nextId("msgs"));
		msg.addProperty("uid", toUid);
		msg.addProperty("fuid", fromUid);
		msg.addProperty("type", type);
		msg.addProperty("content", content);
		msg.addProperty("create_time", now());
		msg.addProperty("aid", aid);
		msg.addProperty("read", "0");
		table("msgs").add(msg);
	}

	/**
	 * Creates a user with a chat account (easemob "u" + uid) and the given mobile and password;
	 * the caller fills the other profile keys.
	 */
	public synchronized JsonObject newUser(String mobile, String password) {
		JsonObject user = new JsonObject();
		String uid = nextId("users");
		user.addProperty("uid", uid);
		user.addProperty("id", uid);
		user.addProperty("mobile", mobile);
		user.addProperty("password", password);
		user.addProperty("nickname", "用户" + uid);
		user.addProperty("sex", 0);
		user.addProperty("birthday", "1982-01-01");
		user.addProperty("uicon", "");
		user.addProperty("isCoach", "0");
		user.addProperty("inviter", "");
		user.addProperty("flower_total", 0);
		user.addProperty("easemob", "u" + uid);
		user.addProperty("easemobpasswd", "p" + Long.toHexString(Double.doubleToLongBits(Math.random())));
		user.addProperty("create_time", now());
		user.addProperty("updateTime", now());
		user.addProperty("lastLogin", now());
		com.easemob.chat.ChatService.createAccount(user.get("easemob").getAsString(),
				user.get("easemobpasswd").getAsString());
		table("users").add(user);
		return user;
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private void seed() {
		InputStream in = Store.class.getResourceAsStream("/backend/data.json");
		if (in == null) {
			throw new IllegalStateException("resource /backend/data.json not found");
		}
		JsonObject data;
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (Map.Entry<String, JsonElement> table : data.entrySet()) {
			List<JsonObject> rows = table(table.getKey());
			for (JsonElement element : table.getValue().getAsJsonArray()) {
				JsonObject row = element.getAsJsonObject().deepCopy();
				for (Map.Entry<String, JsonElement> field : row.entrySet()) {
					JsonElement value = field.getValue();
					if (value.isJsonPrimitive() && value.getAsString().startsWith("/files/")) {
						String name = value.getAsString().substring("/files/".length());
						loadFile(name);
						field.setValue(new JsonPrimitive(fileUrl(name)));
					}
				}
				rows.add(row);
			}
		}
	}

	private void loadFile(String name) {
		try (InputStream in = Store.class.getResourceAsStream("/backend/files/" + name)) {
			if (in != null) {
				files.put(name, in.readAllBytes());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
