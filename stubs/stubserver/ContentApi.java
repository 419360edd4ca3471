// Stand-in for the app's backend server (see StubServer): the endpoints of the Content part, coursewares
// here, books and the reading log in ContentBooks, videos, stories, e-books and H5 games in ContentMedia.
// What the app never creates comes from the data file's tables: slidecategories {id, name, desc, cover, pid},
// slides (a Slide; its package at storepath in the files folder, zipped there from the folder of the same
// name, without .zip, when the zip is not there; size and md5 are taken from the zip),
// bookcategories, books (a Book), videocategories {id, name, cover, desc, pid}, videos {id, name, path, thumb,
// cid}, stories (a Story), ebooks (an Ebook with its pages), h5games. What the app sends is kept in
// slidecollects, bookcollects, ilikes, slidecomments, bookcomments, readlogs and watches.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContentApi {

	private ContentApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/api/slidecategory/list.json", request -> list("slidecategories", categories(store, "slidecategories", request), request));
		server.on("/api/slide/querybycid.json", request -> {
			List<JSONObject> slides = new ArrayList<JSONObject>();
			for (JSONObject slide : store.all("slides")) {
				if (inCategory(slide, request.param("cid"), request.param("scid"))) {
					slides.add(slide);
				}
			}
			return list("slides", slides, request);
		});
		server.on("/api/slide/get.json", request -> {
			JSONObject slide = store.find("slides", "id", request.param("id"));
			if (slide == null) {
				return StubServer.reply(115, "not found");
			}
			slide = collected(store, copy(slide), "slidecollects", "sid", request);
			String storepath = slide.optString("storepath");
			File zip = file(server, storepath);
			if (zip != null) {
				slide.put("size", zip.length());
				slide.put("md5", md5(zip));
			}
			if (!slide.has("url")) {
				slide.put("url", storepath);
			}
			if (!slide.has("uuid")) {
				String name = storepath.substring(storepath.lastIndexOf('/') + 1);
				slide.put("uuid", name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name);
			}
			return StubServer.ok().put("slide", slide);
		});
		server.on("/api/slidecollect/add.json", request -> collect(store, request, "slides", "slidecollects", "sid", 115, true));
		server.on("/api/slidecollect/remove.json", request -> collect(store, request, "slides", "slidecollects", "sid", 115, false));
		server.on("/api/ilike/like.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			String type = request.param("type");
			String materialId = request.param("materialid");
			boolean book = "0".equals(type);
			JSONObject material = store.find(book ? "books" : "slides", "id", materialId);
			if (user == null) {
				return StubServer.fail("not logged in");
			} else if (material == null) {
				return StubServer.reply(book ? 113 : 115, "not found");
			}
			synchronized (store) {
				for (JSONObject vote : store.filter("ilikes", "materialid", materialId)) {
					if (vote.optString("userid").equals(user.optString("id")) && vote.optString("type").equals(type)) {
						return StubServer.reply(140, "already liked");
					}
				}
				store.add("ilikes", new JSONObject().put("userid", user.optString("id")).put("type", type)
						.put("materialid", materialId).put("vote", "like"));
				material.put("like", material.optInt("like") + 1);
				return StubServer.ok().put("like", material.optInt("like")).put("dislike", material.optInt("dislike"));
			}
		});
		server.on("/api/slidecomment/querybyslide.json", request -> comments(store, "slidecomments", "slideid", request));
		server.on("/api/slidecomment/create.json", request -> comment(store, "slides", "slidecomments", "slideid", 115, request));
		ContentBooks.register(server);
		ContentMedia.register(server);
		ImageSearchApi.register(server);
	}

	/** Whether the slide is in top category cid and, when scid is given, in second category scid. */
	private static boolean inCategory(JSONObject slide, String cid, String scid) {
		JSONArray categories = slide.optJSONArray("categories");
		for (int i = 0; categories != null && i < categories.length(); i++) {
			JSONObject category = categories.optJSONObject(i);
			JSONObject top = category == null ? null : category.optJSONObject("topCategory");
			if (top == null || cid != null && !cid.equals(top.optString("id"))) {
				continue;
			}
			if (scid == null) {
				return true;
			}
			JSONArray second = category.optJSONArray("secondCategories");
			for (int j = 0; second != null && j < second.length(); j++) {
				if (second.optJSONObject(j) != null && scid.equals(second.optJSONObject(j).optString("id"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The categories of table under the pid sent, or the top ones (no pid) when none is sent. */
	static List<JSONObject> categories(Store store, String table, Request request) {
		String pid = request.param("pid");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject category : store.all(table)) {
			String parent = category.isNull("pid") ? "" : category.optString("pid");
			if (pid == null ? parent.isEmpty() || "0".equals(parent) : pid.equals(parent)) {
				found.add(category);
			}
		}
		return found;
	}

	/** {"code":1, key: the page of rows that page and rows ask for}. */
	static JSONObject list(String key, List<JSONObject> rows, Request request) throws JSONException {
		return StubServer.ok().put(key, Store.page(rows, request.intParam("page", 1), request.intParam("rows", 0)));
	}

	/** The rows of table whose field contains the text sent, ignoring case. */
	static List<JSONObject> search(Store store, String table, String field, Request request) {
		String text = request.param("text") == null ? "" : request.param("text").toLowerCase(Locale.ROOT);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : store.all(table)) {
			if (row.optString(field).toLowerCase(Locale.ROOT).contains(text)) {
				found.add(row);
			}
		}
		return found;
	}

	/** The rows sorted by the long field, newest first unless asc is "true". */
	static List<JSONObject> sorted(List<JSONObject> rows, String field, boolean asc) {
		List<JSONObject> result = new ArrayList<JSONObject>(rows);
		Comparator<JSONObject> order = Comparator.comparingLong(row -> row.optLong(field));
		result.sort(asc ? order : order.reversed());
		return result;
	}

	static JSONObject copy(JSONObject row) throws JSONException {
		return new JSONObject(row.toString());
	}

	/** Puts iscollected: 1 when the token's user has the item (key id) in the collect table. */
	static JSONObject collected(Store store, JSONObject item, String collects, String key, Request request) throws JSONException {
		JSONObject user = store.userByToken(request.param("token"));
		boolean found = false;
		for (JSONObject row : store.filter(collects, key, item.optString("id"))) {
			found |= user != null && user.optString("id").equals(row.optString("userid"));
		}
		return item.put("iscollected", found ? 1 : 0);
	}

	/** Adds or removes (user, item) in the collect table; the item id is the param key. */
	static JSONObject collect(Store store, Request request, String items, String collects, String key, int notFound, boolean add)
			throws JSONException {
		JSONObject user = store.userByToken(request.param("token"));
		String id = request.param(key);
		if (user == null) {
			return StubServer.fail("not logged in");
		} else if (store.find(items, "id", id) == null) {
			return StubServer.reply(notFound, "not found");
		}
		synchronized (store) {
			JSONArray rows = store.table(collects);
			for (int i = rows.length() - 1; i >= 0; i--) {
				JSONObject row = rows.optJSONObject(i);
				if (row != null && id.equals(row.optString(key)) && user.optString("id").equals(row.optString("userid"))) {
					rows.remove(i);
				}
			}
			if (add) {
				store.add(collects, new JSONObject().put("userid", user.optString("id")).put(key, id));
			}
		}
		return StubServer.ok();
	}

	/** The comments on the item (id in param key), newest first, paged. */
	static JSONObject comments(Store store, String table, String key, Request request) throws JSONException {
		return list("comments", sorted(store.filter(table, key, request.param(key)), "publishTime", false), request);
	}

	/** Stores the comment the token's user sends on the item (id in param key). */
	static JSONObject comment(Store store, String items, String table, String key, int notFound, Request request)
			throws JSONException {
		JSONObject user = store.userByToken(request.param("token"));
		String content = request.param("content") == null ? "" : request.param("content").trim();
		if (user == null) {
			return StubServer.fail("not logged in");
		} else if (store.find(items, "id", request.param(key)) == null) {
			return StubServer.reply(notFound, "not found");
		} else if (content.isEmpty()) {
			return StubServer.reply(130, "empty");
		}
		String name = request.param("username");
		store.add(table, new JSONObject().put("id", String.valueOf(store.nextId())).put(key, request.param(key))
				.put("userid", user.optString("id")).put("username", name != null ? name : user.optString("name"))
				.put("usertype", request.intParam("usertype", 0)).put("content", content)
				.put("publishTime", System.currentTimeMillis()));
		return StubServer.ok();
	}

	/** Adds one to the item's counter field; with no user or item, a failure. */
	static JSONObject count(Store store, Request request, String items, String key, String field, String log)
			throws JSONException {
		JSONObject user = store.userByToken(request.param("token"));
		JSONObject item = store.find(items, "id", request.param(key));
		if (user == null || item == null) {
			return StubServer.fail(user == null ? "not logged in" : "not found");
		}
		synchronized (store) {
			item.put(field, item.optInt(field) + 1);
		}
		store.add(log, new JSONObject().put("userid", user.optString("id")).put(key, item.optString("id"))
				.put("time", System.currentTimeMillis()));
		return StubServer.ok();
	}

	/** The file of the files folder a URL of the file hosts names, or null. */
	static File file(StubServer server, String url) {
		try {
			URL parsed = new URL(url);
			String path = parsed.getPath();
			for (String prefix : new String[] { "/files/", "/redroofiles/" }) {
				if (parsed.getPort() == 8080 && path.startsWith(prefix)) {
					path = path.substring(prefix.length() - 1);
				}
			}
			File file = server.filesDir() == null ? null : new File(server.filesDir(), path);
			File folder = file == null ? null : new File(file.getPath().replaceFirst("\\.zip$", ""));
			synchronized (server) {
				if (file != null && !file.isFile() && folder.isDirectory()) {
					try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
						zip(zip, folder, folder.getName() + "/");
					}
				}
			}
			return file != null && file.isFile() ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Zips the folder as a courseware package: each folder's entry before its files, "pages" first. */
	private static void zip(ZipOutputStream zip, File folder, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.closeEntry();
		File[] files = folder.listFiles();
		Arrays.sort(files, Comparator.comparing((File file) -> !"pages".equals(file.getName())).thenComparing(File::getName));
		for (File file : files) {
			if (file.isDirectory()) {
				zip(zip, file, name + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static String md5(File file) throws IOException, NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
