// Stand-in for the ad server that DrateNor talks to, and for its IP-info service: a plain server
// on loopback that keeps its connections in memory. It records each request where tests and the
// start can wait for it, and prints it.
// From the command line: AdServer PORT COUNTRY [MOMENT ...], the moments it has rewards for.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unlike a remote ad server, this one answers only on loopback and keeps its state in memory.
 * Every request is queued as "METHOD path query-or-body" before it is answered, whatever its path
 * or outcome. Rewards exist only for the moments named at start.
 */
public class AdServer {
	private final HttpServer server;
	private final String country;
	private final Set<String> moments;
	/** Connection key to whether a reward was served on it. */
	private final Map<String, Boolean> connections = new ConcurrentHashMap<String, Boolean>();
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	public AdServer(int port, String country, String... moments) throws IOException {
		this.country = country;
		this.moments = new HashSet<String>(Arrays.asList(moments));
		// With port 0 the system picks a free port, and base() reads back the one in use.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AdServer ads = new AdServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("AdServer at " + ads.base());
	}

	/** The API base and ad pages' root: settings dratenor.base_url, and dratenor.ipinfo_url + "json". */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Stops answering, as a server that goes down does. */
	public void stop() {
		server.stop(0);
	}

	/** Forgets the requests not awaited yet. */
	public void clearRequests() {
		requests.clear();
	}

	/** The body (a GET's query) of the next request to path ("POST /v1/connect/"), waiting up to timeoutMillis; null when none came. */
	public String awaitRequest(String path, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		String request;
		while ((request = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (request.startsWith(path + " ")) {
				return request.substring(path.length() + 1);
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		String query = exchange.getRequestURI().getRawQuery();
		String request = exchange.getRequestMethod() + " " + path + " " + (query != null ? query : body);
		System.out.println("AdServer: " + request);
		requests.add(request);
		try {
			if (path.startsWith("/ads/")) {
				answer(exchange, 200, "text/html", adPage(path.substring("/ads/".length())));
			} else if (path.equals("/json")) {
				answer(exchange, 200, new JSONObject().put("countryCode", country)
						.put("query", exchange.getRemoteAddress().getAddress().getHostAddress()));
			} else if (path.equals("/v1/connect/")) {
				String secret = new JSONObject(body).optString("secret");
				if (secret.isEmpty()) {
					answer(exchange, 400, new JSONObject().put("detail", "secret is required"));
					return;
				}
				String key = UUID.randomUUID().toString().replace("-", "");
				connections.put(key, false);
				answer(exchange, 200, new JSONObject().put("connection_key", key));
			} else {
				api(exchange, path, body);
			}
		} catch (Exception e) {
			answer(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private void api(HttpExchange exchange, String path, String body) throws Exception {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String key = authorization == null ? "" : authorization.replaceFirst("^Token ", "");
		Boolean served = connections.get(key);
		if (served == null) {
			answer(exchange, 401, new JSONObject().put("detail", "Invalid token."));
		} else if (path.equals("/v1/getmoment/")) {
			String moment = new JSONObject(body).getString("moment_name");
			if (moments.contains(moment)) {
				connections.put(key, true);
				answer(exchange, 200, new JSONObject().put("image", base() + "ads/" + moment));
			} else {
				answer(exchange, 200, new JSONObject().put("detail", "no reward"));
			}
		} else if (path.equals("/v1/savemoment/")) {
			// A connection is marked served only when getmoment matched a known moment on it.
			// Until then savemoment answers "no reward served". After that, an email without "@"
			// gives "invalid email", and any other email gives "done!".
			boolean done = served && new JSONObject(body).optString("email").contains("@");
			answer(exchange, 200, new JSONObject().put("detail", done ? "done!" : served ? "invalid email" : "no reward served"));
		} else if (path.equals("/v1/rejectmoment/")) {
			answer(exchange, 200, new JSONObject().put("detail", "rejected"));
		} else if (path.equals("/v1/disconnect/")) {
			connections.remove(key);
			answer(exchange, 200, new JSONObject().put("detail", "disconnected"));
		} else {
			answer(exchange, 404, new JSONObject().put("detail", "Not found."));
		}
	}

	/** The ad page, with what DrateNorWebView's injected script wires and calls. */
	private static String adPage(String moment) {
		return "<!DOCTYPE html><html><body><h1>Your reward: " + moment + "</h1>"
				+ "<form name=\"redeem-form\"><input id=\"email\" name=\"email\" type=\"email\">"
				+ "<button type=\"submit\">Redeem</button></form><p id=\"result\"></p>"
				+ "<button id=\"close-btn\">Close</button><script>"
				+ "function validateEmail(){return document.getElementById('email').value.indexOf('@')>0;}"
				+ "function redeem_ok(){document.getElementById('result').textContent='Sent!';}"
				+ "function redeem_fail(){document.getElementById('result').textContent='Not sent.';}"
				+ "</script></body></html>";
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		answer(exchange, status, "application/json", json.toString());
	}

	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
