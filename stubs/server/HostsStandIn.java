// Stand-in for SoundCloud's API (https://api.soundcloud.com) and BlogTalkRadio's show feeds
// (http://www.blogtalkradio.com/<name>.rss), which can't be had here. From one data file of users,
// tracks and shows (stubs/data/hosts.properties) it serves the client-credentials token grant,
// /resolve, /users/<id>/tracks and the stream resolve on port 443, and the .rss feeds, the stream
// media and images on port 80. Only JVM settings point those names here: -Djdk.net.hosts.file=stubs/hosts
// and a trust store holding the certificate of the key store it is started with (see pom.xml).
package com.wellalor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostsStandIn implements AutoCloseable {

	private final Properties data = new Properties();
	private final Path files;
	private final String token = UUID.randomUUID().toString();
	private final HttpsServer api;
	private final HttpServer web;

	private HostsStandIn(Path dataFile, Path keyStore) throws Exception {
		try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			data.load(in);
		}
		files = dataFile.toAbsolutePath().getParent().resolve("files");

		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(tls));
		api.createContext("/", this::handleApi);
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		web.createContext("/", this::handleWeb);
		api.start();
		web.start();
	}

	public static HostsStandIn start(Path dataFile, Path keyStore) throws Exception {
		return new HostsStandIn(dataFile, keyStore);
	}

	@Override
	public void close() {
		api.stop(0);
		web.stop(0);
	}

	private void handleApi(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth2/token")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("client_credentials".equals(param(form, "grant_type"))
					&& data.getProperty("client.id").equals(param(form, "client_id"))
					&& data.getProperty("client.secret").equals(param(form, "client_secret"))) {
				json(exchange, 200, "{\"access_token\":\"" + token + "\",\"scope\":\"non-expiring\"}");
			} else {
				json(exchange, 401, "{\"error\":\"invalid_client\"}");
			}
			return;
		}
		if (!("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			json(exchange, 401, "{\"error\":\"401 - Unauthorized\"}");
			return;
		}
		String[] parts = path.split("/");
		if (path.equals("/resolve")) {
			String url = param(exchange.getRequestURI().getRawQuery(), "url");
			String user = url == null ? null : userId(url.replaceFirst("^https?://soundcloud\\.com/", ""));
			redirect(exchange, user == null ? null : "https://api.soundcloud.com/users/" + user);
		} else if (parts.length == 4 && parts[1].equals("users") && parts[3].equals("tracks")
				&& data.getProperty("user." + parts[2] + ".name") != null) {
			json(exchange, 200, tracks(parts[2]));
		} else if (parts.length == 4 && parts[1].equals("tracks") && parts[3].equals("stream")
				&& data.getProperty("track." + parts[2] + ".file") != null) {
			long expires = System.currentTimeMillis() / 1000 + 3600;
			redirect(exchange, "http://localhost/media/" + data.getProperty("track." + parts[2] + ".file") + "?Expires=" + expires);
		} else {
			json(exchange, 404, "{\"error\":\"404 - Not Found\"}");
		}
	}

	private void handleWeb(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith(".rss") && data.getProperty("show." + path.substring(1, path.length() - 4) + ".title") != null) {
			// BlogTalkRadio's feeds begin with one character before the XML, which the app drops.
			send(exchange, 200, "application/rss+xml; charset=utf-8", ("\uFEFF" + rss(path.substring(1, path.length() - 4))).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path file = path.startsWith("/media/") || path.startsWith("/files/") ? files.resolve(path.substring(7)) : null;
		if (file == null || path.contains("..") || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else if (exchange.getRequestMethod().equals("HEAD")) {
			// What the SoundCloud wrapper reads of a stream's media file.
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("ETag", "\"" + Files.size(file) + "-" + file.getFileName() + "\"");
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
			exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(Files.getLastModifiedTime(file).toMillis())));
			exchange.getResponseHeaders().set("x-amz-meta-duration", "1000");
			exchange.getResponseHeaders().set("x-amz-meta-bitrate", "64");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		} else {
			send(exchange, 200, path.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file));
		}
	}

	private String userId(String name) {
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("user.") && key.endsWith(".name") && data.getProperty(key).equals(name)) {
				return key.substring(5, key.length() - 5);
			}
		}
		return null;
	}

	/** The user's tracks, newest first, with the fields the music list and the player read. */
	private String tracks(String user) {
		StringBuilder json = new StringBuilder("[");
		for (int id : BackendStandIn.ids(data, "track.", ".user").descendingSet()) {
			if (!data.getProperty("track." + id + ".user").equals(user)) continue;
			String t = "track." + id + ".";
			String artwork = data.getProperty(t + "artwork", "");
			if (json.length() > 1) json.append(',');
			json.append("{\"id\":").append(id)
				.append(",\"title\":").append(BackendStandIn.quote(data.getProperty(t + "title")))
				.append(",\"duration\":").append(data.getProperty(t + "duration"))
				.append(",\"created_at\":").append(BackendStandIn.quote(data.getProperty(t + "created")))
				.append(",\"description\":").append(BackendStandIn.quote(data.getProperty(t + "description", "")))
				.append(",\"artwork_url\":").append(artwork.isEmpty() ? "null" : BackendStandIn.quote(artwork))
				.append(",\"purchase_url\":").append(BackendStandIn.quote(data.getProperty(t + "purchase", "")))
				.append(",\"downloadable\":").append(data.getProperty(t + "downloadable", "false"))
				.append(",\"permalink_url\":").append(BackendStandIn.quote("http://soundcloud.com/" + data.getProperty("user." + user + ".name") + "/" + id))
				.append(",\"stream_url\":\"https://api.soundcloud.com/tracks/").append(id).append("/stream\"")
				.append(",\"user\":{\"id\":").append(user)
				.append(",\"username\":").append(BackendStandIn.quote(data.getProperty("user." + user + ".name")))
				.append(",\"avatar_url\":").append(BackendStandIn.quote(data.getProperty("user." + user + ".avatar", ""))).append("}}");
		}
		return json.append(']').toString();
	}

	/** The show's feed, newest episode first. */
	private String rss(String show) {
		String s = "show." + show + ".";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n<title>")
			.append(escape(data.getProperty(s + "title"))).append("</title>\n<itunes:image href=\"http://localhost/files/art.png\"/>\n");
		for (int n : BackendStandIn.ids(data, s, ".title").descendingSet()) {
			String e = s + n + ".";
			xml.append("<item><title>").append(escape(data.getProperty(e + "title"))).append("</title>")
				.append("<itunes:summary>").append(escape(data.getProperty(e + "summary", ""))).append("</itunes:summary>")
				.append("<itunes:duration>").append(data.getProperty(e + "duration")).append("</itunes:duration>")
				.append("<pubDate>").append(data.getProperty(e + "date")).append("</pubDate>")
				.append("<guid>http://www.blogtalkradio.com/").append(show).append('/').append(n).append("</guid>")
				.append("<enclosure url=\"http://localhost/media/").append(data.getProperty(e + "file")).append("\" type=\"audio/wav\"/></item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String param(String query, String name) {
		String raw = BackendStandIn.param(query, name);
		return raw == null ? null : URLDecoder.decode(raw, StandardCharsets.UTF_8);
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		if (location == null) {
			json(exchange, 404, "{\"error\":\"404 - Not Found\"}");
			return;
		}
		exchange.getResponseHeaders().set("Location", location);
		exchange.getResponseHeaders().set("Content-Length", "0");
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
