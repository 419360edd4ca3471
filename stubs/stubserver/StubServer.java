// Stand-in for the app's backend server, which can't be had: http://server.example:8080 (the API under
// /api and /redroo, documents and files under /files and /redroofiles), the file hosts on port 80
// (media.example, files.example, cdn.example, ...) and the statistics host on port 443. The host names
// reach 127.0.0.1 through the JDK hosts file (-Djdk.net.hosts.file). Each endpoint the app calls is
// registered by AccountApi, CommunityApi and ContentApi and does the real work on the Store; files are
// served from the folder given at start, with Range.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	public static final String API_HOST = "http://server.example:8080";

	private static final int[] PORTS = { 8080, 80, 443 };

	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Store store;
	private final File filesDir;

	private StubServer(Store store, File filesDir) {
		this.store = store;
		this.filesDir = filesDir;
	}

	/** Starts the server on the data file (null: empty) and the folder of files (null: a new empty one for the uploads). */
	public static StubServer start(File dataFile, File filesDir) throws IOException {
		JSONObject data;
		try {
			data = dataFile == null ? new JSONObject()
					: new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
		StubServer server = new StubServer(new Store(data), filesDir != null ? filesDir : Files.createTempDirectory("files").toFile());
		AccountApi.register(server);
		CommunityApi.register(server);
		ContentApi.register(server);
		for (int port : PORTS) {
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (IOException e) {
				server.stop(); // frees the ports already taken, so a later start can have them all
				throw e;
			}
			http.createContext("/", server::serve);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			server.servers.add(http);
		}
		return server;
	}

	/** java stubserver.StubServer DATA_FILE FILES_DIR: runs until the process is stopped. */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? new File(args[0]) : null, args.length > 1 ? new File(args[1]) : null);
	}

	public void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
		servers.clear();
	}

	/** Registers the endpoint for a full path, e.g. "/api/user/login.zs.json". */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public Store store() {
		return store;
	}

	/** The folder of files given at start, or the one made for the uploads. */
	public File filesDir() {
		return filesDir;
	}

	/** Stores uploaded bytes under files/uploads and returns the absolute URL they are served at. */
	public String saveUpload(String fileName, byte[] data) throws IOException {
		String name = store.nextId() + "_" + new File(fileName == null ? "file" : fileName).getName();
		File dir = new File(filesDir, "uploads");
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), data);
		return API_HOST + "/files/uploads/" + name;
	}

	public static JSONObject ok() {
		return reply(1, null);
	}

	public static JSONObject fail(String message) {
		return reply(0, message);
	}

	public static JSONObject reply(int code, String message) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("code", code);
			if (message != null) {
				reply.put("message", message);
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			Endpoint endpoint = endpoints.get(request.path());
			if (endpoint != null) {
				Object body;
				try {
					synchronized (store) { // one request at a time: a reply's rows are not read while another request changes them
						body = endpoint.handle(request);
					}
				} catch (Exception e) {
					body = fail(String.valueOf(e.getMessage()));
				}
				send(exchange, 200, "application/json; charset=utf-8",
						String.valueOf(body).getBytes(StandardCharsets.UTF_8));
			} else {
				serveFile(exchange, request);
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, Request request) throws IOException {
		String path = request.path();
		for (String prefix : new String[] { "/files/", "/redroofiles/" }) {
			if (path.startsWith(prefix) && exchange.getLocalAddress().getPort() == 8080) {
				path = "/" + path.substring(prefix.length());
			}
		}
		File file = filesDir == null ? null : new File(filesDir, path).getCanonicalFile();
		if (file == null || !file.getPath().startsWith(filesDir.getCanonicalPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long offset = 0;
		String range = request.range();
		if (range != null && range.startsWith("bytes=")) {
			String from = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
			offset = from.isEmpty() ? 0 : Math.min(Long.parseLong(from.trim()), file.length());
		}
		byte[] data = new byte[(int) (file.length() - offset)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			in.readFully(data);
		}
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
		}
		String type = Files.probeContentType(file.toPath());
		send(exchange, range != null ? 206 : 200, type == null ? "application/octet-stream" : type, data);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
