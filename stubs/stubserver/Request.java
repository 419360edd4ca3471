// Stand-in for the app's backend server (see StubServer): one request's fields and files, parsed from
// the query string and from the multipart/form-data body the app sends (network/HttpRequestThread).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public final class Request {

	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileNames = new HashMap<String, String>();
	private final Map<String, List<byte[]>> fileLists = new HashMap<String, List<byte[]>>();
	private final Map<String, List<String>> fileNameLists = new HashMap<String, List<String>>();
	private final String path;
	private final String range;

	Request(HttpExchange exchange) throws IOException {
		path = exchange.getRequestURI().getPath();
		range = exchange.getRequestHeaders().getFirst("Range");
		parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("boundary=")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim());
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.UTF_8));
		} else if (body.length > 2 && body[0] == '-' && body[1] == '-') {
			String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1).split("\r\n")[0];
			parseMultipart(body, first.substring(2));
		}
	}

	public String path() {
		return path;
	}

	/** The Range header, or null. */
	public String range() {
		return range;
	}

	/** The field's text; null when it is absent or the literal text "null" (a null Java value). */
	public String param(String name) {
		String value = params.get(name);
		return value == null || "null".equals(value) ? null : value;
	}

	public int intParam(String name, int defaultValue) {
		return (int) longParam(name, defaultValue);
	}

	public long longParam(String name, long defaultValue) {
		String value = param(name);
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Map<String, String> params() {
		return params;
	}

	/** The bytes of the file part named field, or null. */
	public byte[] file(String field) {
		return files.get(field);
	}

	public String fileName(String field) {
		return fileNames.get(field);
	}

	public Map<String, byte[]> files() {
		return files;
	}

	/** The bytes of every file part named field, in the order sent (several parts may share a name). */
	public List<byte[]> fileList(String field) {
		return fileLists.getOrDefault(field, new ArrayList<byte[]>());
	}

	/** The file names of those parts, in the same order. */
	public List<String> fileNameList(String field) {
		return fileNameLists.getOrDefault(field, new ArrayList<String>());
	}

	private void parseQuery(String query) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart = skipLineEnd(body, partStart);
			int next = indexOf(body, delimiter, partStart);
			int partEnd = next < 0 ? body.length : next;
			if (partEnd >= partStart + 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			}
			if (partEnd > partStart) {
				parsePart(body, partStart, partEnd);
			}
			start = next;
		}
	}

	private void parsePart(byte[] body, int from, int to) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
		if (headerEnd < 0 || headerEnd > to) {
			return;
		}
		String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
		if (!headers.contains("Content-Disposition")) {
			return;
		}
		String name = attribute(headers, "name");
		String fileName = attribute(headers, "filename");
		int dataStart = headerEnd + 4;
		int length = Math.max(0, to - dataStart);
		if (name == null) {
			return;
		}
		if (fileName != null) {
			byte[] data = new byte[length];
			System.arraycopy(body, dataStart, data, 0, length);
			files.put(name, data);
			fileNames.put(name, fileName);
			fileLists.computeIfAbsent(name, k -> new ArrayList<byte[]>()).add(data);
			fileNameLists.computeIfAbsent(name, k -> new ArrayList<String>()).add(fileName);
		} else {
			params.put(name, new String(body, dataStart, length, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String headers, String key) {
		String marker = " " + key + "=\"";
		int at = headers.indexOf(marker);
		if (at < 0) {
			marker = ";" + key + "=\"";
			at = headers.indexOf(marker);
		}
		if (at < 0) {
			return null;
		}
		int end = headers.indexOf('"', at + marker.length());
		return end < 0 ? null : headers.substring(at + marker.length(), end);
	}

	private static int skipLineEnd(byte[] body, int at) {
		if (at < body.length && body[at] == '\r') {
			at++;
		}
		if (at < body.length && body[at] == '\n') {
			at++;
		}
		return at;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
