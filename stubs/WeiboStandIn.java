/*
 * A plain stand-in for the Sina and Tencent weibo services, not the services themselves: just the
 * endpoints that com.tc.weibo calls, on the JDK's own HTTP server, for runs and tests on this
 * machine. Authorize redirects with a fresh code (Sina) or token (Tencent), the token exchange
 * takes only codes it issued, posts need a token it issued, and friends pages stubs/friends.tsv.
 * Start it from the project's root with: java stubs/WeiboStandIn.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboStandIn {
	/** Every post taken, as its fields without the token; pic holds the picture's size in bytes. */
	public static final List<Map<String, String>> POSTS = new CopyOnWriteArrayList<>();
	private static final Set<String> codes = ConcurrentHashMap.newKeySet();
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		System.out.println("weibo stand-in on http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WeiboStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange);
		boolean sina = !path.startsWith("/api/") && !path.startsWith("/cgi-bin/");
		if (path.equals("/oauth2/authorize")) {
			String code = UUID.randomUUID().toString();
			codes.add(code);
			redirect(exchange, params.get("redirect_uri") + "?code=" + code);
		} else if (path.equals("/cgi-bin/oauth2/authorize")) {
			// A fresh random openid is issued on every login here, whereas Tencent keeps one
			// openid per user for each app.
			redirect(exchange, params.get("redirect_uri") + "#access_token=" + issueToken() + "&expires_in=604800&openid="
					+ UUID.randomUUID().toString().replace("-", ""));
		} else if (path.equals("/oauth2/access_token")) {
			if (!codes.remove(String.valueOf(params.get("code")))) {
				reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
			} else {
				// uid is always "1" here, whereas Sina returns the id of the user who authorized.
				reply(exchange, 200, "{\"access_token\":\"" + issueToken() + "\",\"expires_in\":604800,\"uid\":\"1\"}");
			}
		} else if (!tokens.contains(String.valueOf(params.remove("access_token")))) {
			reply(exchange, sina ? 401 : 200, sina ? "{\"error\":\"invalid_access_token\"}" : "{\"ret\":3,\"msg\":\"invalid access_token\"}");
		} else if (path.matches("/2/statuses/(update|upload)\\.json|/api/t/add(_pic)?")) {
			POSTS.add(params);
			System.out.println((sina ? "sina post " : "tencent post ") + params);
			// Sina answers a post with the full status object; this answer holds only an id.
			reply(exchange, 200, sina ? "{\"id\":" + POSTS.size() + "}" : "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + POSTS.size() + "\"}}");
		} else if (path.equals("/2/friendships/friends.json") || path.equals("/api/friends/idollist")) {
			List<String> users = Files.readAllLines(Paths.get("stubs", "friends.tsv"), StandardCharsets.UTF_8);
			int start = Integer.parseInt(params.get(sina ? "cursor" : "startindex"));
			int end = Math.min(users.size(), start + Integer.parseInt(params.get(sina ? "count" : "reqnum")));
			String[] keys = sina ? new String[] { "id", "screen_name", "name", "gender", "url", "profile_image_url" }
					: new String[] { "openid", "nick", "name", "sex", "url", "head" };
			StringBuilder list = new StringBuilder();
			for (int i = start; i < end; i++) {
				String[] fields = users.get(i).split("\t");
				list.append(i > start ? ",{" : "{");
				for (int k = 0; k < keys.length; k++) {
					list.append(k > 0 ? ",\"" : "\"").append(keys[k]).append("\":\"").append(fields[k]).append('"');
				}
				list.append('}');
			}
			reply(exchange, 200, sina ? "{\"users\":[" + list + "],\"next_cursor\":" + (end < users.size() ? end : 0)
					+ ",\"total_number\":" + users.size() + "}"
					: "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"info\":[" + list + "],\"hasnext\":"
							+ (end < users.size() ? 1 : 0) + ",\"nextstartpos\":" + end + "}}");
		} else {
			reply(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	private static String issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	/** Query and body fields; a multipart file part is kept as its size in bytes. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		form(params, exchange.getRequestURI().getRawQuery());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!type.startsWith("multipart/form-data")) {
			form(params, body);
			return params;
		}
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - 2);
			String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			params.put(name, head.contains("filename=") ? String.valueOf(value.length())
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void form(Map<String, String> params, String form) {
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
		}
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		reply(exchange, 302, "");
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
