// Backend stand-in (not part of the app): the HTTP server the app's NetClient talks to.
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves "/<action>" (GET query, POST form-urlencoded or multipart/form-data) with the actions the
 * section classes register, "/v1/appversion/<id>" as action "v1/appversion" with param id, and
 * "/files/<name>" from {@link Store#files}. Requests are handled one at a time.
 */
public class BackendServer {

	public final Store store;

	private final HttpServer http;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	private BackendServer(HttpServer http) {
		this.http = http;
		store = new Store(http.getAddress().getPort());
		AccountActions.register(actions);
		NearbyActions.register(actions);
		PublishActions.register(actions);
		HotActions.register(actions);
		MessageActions.register(actions);
		AuctionActions.register(actions);
		ProfileActions.register(actions);
		RankActions.register(actions);
		SettingsActions.register(actions);
		http.createContext("/", this::handle);
	}

	/** Starts a server with freshly seeded data on 127.0.0.1:port (0 = any free port). */
	public static BackendServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			BackendServer server = new BackendServer(http);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8765);
		BackendServer server = start(port);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			if (path.startsWith("files/")) {
				byte[] file = store.files.get(path.substring("files/".length()));
				if (file == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : URLConnection.guessContentTypeFromName(path);
					send(exchange, 200, type == null ? "application/octet-stream" : type, file);
				}
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			Request req = new Request(store, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
			if (path.startsWith("v1/appversion/")) {
				req.params.put("id", path.substring("v1/appversion/".length()));
				path = "v1/appversion";
			}
			Action action = actions.get(path);
			if (action == null) {
				sendJson(exchange, 404, Action.fail("unknown action"));
				return;
			}
			JsonObject result;
			try {
				synchronized (store) {
					result = action.handle(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = Action.fail(e.getMessage() == null ? e.toString() : e.getMessage());
			}
			sendJson(exchange, 200, result);
		} finally {
			exchange.close();
		}
	}

	private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// No kept-alive connections: a later server (each test starts one) may reuse the port.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
