package com.torlarel.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads from the app's server, whose base URL the settings give.
 */
public class DataSource {

	private static final DataSource instance = new DataSource();

	public static DataSource getInstance() {
		return instance;
	}

	/**
	 * GETs the server's base URL + url with each param appended to the query; the body, or null when the
	 * request fails.
	 */
	public String getData(String url, boolean get, Map<String, String>... params) {
		// With no serverUrl in the settings the address has no scheme, new URL throws, and null is
		// returned.
		StringBuilder address = new StringBuilder(AppCore.getInstance().getAppSettings().getServerUrl()).append(url);
		for (Map<String, String> param : params) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				// The first param starts the query with '?' and the rest join with '&'. Example:
				// "/visit" with {a=1, b=x y} gives "/visit?a=1&b=x+y".
				address.append(address.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
			}
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
			// Ten seconds each to connect and to read. A timeout is an IOException and gives null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getInputStream throws on an HTTP error status, so such a response also gives null.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				// Runs on both success and failure of the read.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
