// Stand-in for the app's backend server (see StubServer): the data it holds. It starts from the data file
// given at start (a JSON object: each key a table, a JSON array of rows, or a document, a JSON object or
// array served as it is) and keeps every change in memory.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

	private final JSONObject data;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private long lastId = 100000;

	Store(JSONObject data) {
		this.data = data;
	}

	/** The rows of a table, created empty when the data file has none. */
	public synchronized JSONArray table(String name) {
		JSONArray rows = data.optJSONArray(name);
		if (rows == null) {
			rows = new JSONArray();
			put(name, rows);
		}
		return rows;
	}

	/** A top-level entry of the data file as it stands (JSONObject or JSONArray), or null. */
	public synchronized Object document(String name) {
		return data.opt(name);
	}

	public synchronized long nextId() {
		return ++lastId;
	}

	/** The rows of table whose key, as text, equals value. */
	public synchronized List<JSONObject> filter(String table, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && String.valueOf(value).equals(String.valueOf(row.opt(key)))) {
				found.add(row);
			}
		}
		return found;
	}

	public synchronized JSONObject find(String table, String key, Object value) {
		List<JSONObject> found = filter(table, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized List<JSONObject> all(String table) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.optJSONObject(i) != null) {
				found.add(rows.optJSONObject(i));
			}
		}
		return found;
	}

	public synchronized void add(String table, JSONObject row) {
		table(table).put(row);
	}

	/** Removes the rows whose key equals value; true when one was there. */
	public synchronized boolean remove(String table, String key, Object value) {
		JSONArray rows = table(table);
		boolean removed = false;
		for (int i = rows.length() - 1; i >= 0; i--) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && String.valueOf(value).equals(String.valueOf(row.opt(key)))) {
				rows.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	/** Page page (counted from 1) of size rows; all of them when size is not positive. */
	public static JSONArray page(List<JSONObject> rows, int page, int size) {
		JSONArray result = new JSONArray();
		int from = size > 0 ? (Math.max(page, 1) - 1) * size : 0;
		int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
		for (int i = from; i < to; i++) {
			result.put(rows.get(i));
		}
		return result;
	}

	/** A new token for the user with this id. */
	public synchronized String issueToken(String userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	/** The user row (table "users", key "id") the token was issued for, or null. */
	public synchronized JSONObject userByToken(String token) {
		String userId = token == null ? null : tokens.get(token);
		return userId == null ? null : find("users", "id", userId);
	}

	private void put(String name, Object value) {
		try {
			data.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
