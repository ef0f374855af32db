/*
 * Stand-in for the app's server, on loopback at the port that res/raw/app_settings.json names:
 *   java stubs/server/AppServer.java PORT FOLDER [CAMPAIGN_REVIEW_URL ...]
 * GET /tab_accessed.php records a visit, GET /campaigns/campaign_review_check.php hands out the campaign review
 * URLs that it was started with, each once, and any other path is a file of FOLDER.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback HttpServer whose three handlers are registered in the constructor and which serves
 * nothing until start. HttpServer picks the longest matching context, so "/" only gets paths the
 * other two miss, and it refuses paths resolving outside the folder. A visit lacking app_code or
 * tab_id gets status 0 and is not stored; an empty URL queue answers [].
 */
public class AppServer {

	/** The visits that tab_accessed.php recorded: app_code, tab_id, cat_id and item_id as sent. */
	public final List<Map<String, String>> visits = new CopyOnWriteArrayList<>();

	private final Queue<String> campaignReviewUrls;
	private final HttpServer server;

	public AppServer(int port, Path folder, String... campaignReviewUrls) throws IOException {
		this.campaignReviewUrls = new ArrayDeque<>(Arrays.asList(campaignReviewUrls));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/tab_accessed.php", exchange -> {
			Map<String, String> query = query(exchange);
			boolean valid = query.containsKey("app_code") && query.containsKey("tab_id");
			if (valid) {
				visits.add(query);
				System.out.println("tab accessed: " + query);
			}
			send(exchange, 200, "{\"status\":" + (valid ? 1 : 0) + "}");
		});

		server.createContext("/campaigns/campaign_review_check.php", exchange -> {
			String url;
			synchronized (this.campaignReviewUrls) {
				url = this.campaignReviewUrls.poll();
			}
			send(exchange, 200, url == null ? "[]" : "[{\"campaignReviewUrl\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]");
		});

		Path root = folder.toAbsolutePath().normalize();
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				send(exchange, 404, "not found");
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new AppServer(Integer.parseInt(args[0]), Paths.get(args[1]), Arrays.copyOfRange(args, 2, args.length)).start();
		System.out.println("app server on http://localhost:" + args[0] + "/");
	}
}
