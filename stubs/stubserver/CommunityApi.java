// Stand-in for the app's backend server (see StubServer): the endpoints of the Community part, the mom
// community (/api/motherbox/...). Data file tables: "themes" (rows as the app's model/Post reads them, plus
// "source", and "user" for authors missing from "users"), "theme_replies" (rows as model/Reply reads them),
// "theme_collects" ({"id": uid + "/" + themeId, "uid", "themeId"}). Contests, trends, promotions and the
// image search are in ContestApi and FeedApi.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommunityApi {

	static final String API = "/api";

	private static final String THEMES = "themes";
	private static final String REPLIES = "theme_replies";
	private static final String COLLECTS = "theme_collects";

	private CommunityApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on(API + "/motherbox/theme/list.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			int type = request.intParam("type", 2);
			if (type == 0 && user == null) {
				return StubServer.fail("not logged in");
			}
			String source = request.param("source");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject theme : newestFirst(store.all(THEMES), "createTime")) {
				if (type == 0 ? theme.optString("uid").equals(user.optString("id"))
						: theme.optInt("type") == type && (source == null || source.equals(theme.optString("source")))) {
					found.add(theme);
				}
			}
			return themes(store, user, Store.page(found, request.intParam("page", 1), request.intParam("rows", 0)));
		});
		server.on(API + "/motherbox/theme/get.json", request -> {
			JSONObject theme = store.find(THEMES, "id", request.param("themeId"));
			if (theme == null) {
				return StubServer.fail("no such theme");
			}
			return StubServer.ok().put("theme", theme(store, store.userByToken(request.param("token")), theme));
		});
		server.on(API + "/motherbox/theme/read.json", request -> {
			String id = request.param("id") != null ? request.param("id") : request.param("themeId");
			JSONObject theme = store.find(THEMES, "id", id);
			if (theme == null) {
				return StubServer.fail("no such theme");
			}
			synchronized (store) {
				theme.put("readNum", theme.optInt("readNum") + 1);
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/theme/create.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			String name = request.param("name");
			String content = request.param("content");
			if (user == null || name == null || content == null) {
				return StubServer.fail("not logged in or nothing to send");
			}
			StringBuilder images = new StringBuilder();
			for (byte[] image : request.fileList("image")) {
				images.append(images.length() > 0 ? "," : "").append(server.saveUpload("image.jpg", image));
			}
			String html = html(content);
			store.add(THEMES, new JSONObject().put("id", "t" + store.nextId()).put("type", 2).put("name", name)
					.put("utype", user.optInt("type", 1)).put("uid", user.optString("id"))
					.put("uname", user.optString("name")).put("content", html).put("desc", html)
					.put("createTime", System.currentTimeMillis()).put("commentNum", 0).put("readNum", 0)
					.put("images", images.toString()).put("source", String.valueOf(request.param("source"))));
			return StubServer.ok();
		});
		server.on(API + "/motherbox/theme/delete.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject theme = store.find(THEMES, "id", request.param("themeId"));
			if (user == null || theme == null || !theme.optString("uid").equals(user.optString("id"))) {
				return StubServer.fail("not the author");
			}
			store.remove(THEMES, "id", theme.optString("id"));
			store.remove(REPLIES, "themeId", theme.optString("id"));
			store.remove(COLLECTS, "themeId", theme.optString("id"));
			return StubServer.ok();
		});
		server.on(API + "/motherbox/theme/listreplies.json", request -> {
			List<JSONObject> replies = newestFirst(store.filter(REPLIES, "themeId", request.param("themeId")), "replyTime");
			JSONArray comments = new JSONArray();
			JSONArray page = Store.page(replies, request.intParam("page", 1), request.intParam("rows", 0));
			for (int i = 0; i < page.length(); i++) {
				comments.put(reply(store, page.getJSONObject(i)));
			}
			return StubServer.ok().put("comments", comments);
		});
		server.on(API + "/motherbox/theme/reply.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject theme = store.find(THEMES, "id", request.param("themeId"));
			String content = request.param("content");
			if (user == null || theme == null || content == null) {
				return StubServer.fail("not logged in or no such theme");
			}
			String toUid = String.valueOf(request.param("replyToUid"));
			store.add(REPLIES, new JSONObject().put("id", "r" + store.nextId()).put("themeId", theme.optString("id"))
					.put("utype", user.optInt("type", 1)).put("uid", user.optString("id"))
					.put("uname", user.optString("name")).put("replyToUid", toUid)
					.put("replyToUname", nameOf(store, toUid, theme)).put("content", html(content))
					.put("replyTime", System.currentTimeMillis()).put("unread", !toUid.equals(user.optString("id"))));
			synchronized (store) {
				theme.put("commentNum", theme.optInt("commentNum") + 1);
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/theme/deletereply.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject reply = store.find(REPLIES, "id", request.param("replyId"));
			if (user == null || reply == null || !reply.optString("uid").equals(user.optString("id"))) {
				return StubServer.fail("not the author");
			}
			store.remove(REPLIES, "id", reply.optString("id"));
			JSONObject theme = store.find(THEMES, "id", reply.optString("themeId"));
			if (theme != null) {
				synchronized (store) {
					theme.put("commentNum", Math.max(0, theme.optInt("commentNum") - 1));
				}
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/comments/queryunreadnum.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			return StubServer.ok().put("num", unread(store, user).size());
		});
		server.on(API + "/motherbox/comments/queryunread.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			JSONArray comments = new JSONArray();
			for (JSONObject reply : newestFirst(unread(store, user), "replyTime")) {
				comments.put(reply(store, reply));
			}
			return StubServer.ok().put("comments", comments);
		});
		server.on(API + "/motherbox/comments/check.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			synchronized (store) {
				for (JSONObject reply : unread(store, user)) {
					reply.put("unread", false);
				}
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/collects/add.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject theme = store.find(THEMES, "id", request.param("themeId"));
			if (user == null || theme == null) {
				return StubServer.fail("not logged in or no such theme");
			}
			String id = user.optString("id") + "/" + theme.optString("id");
			if (store.find(COLLECTS, "id", id) == null) {
				store.add(COLLECTS, new JSONObject().put("id", id).put("uid", user.optString("id"))
						.put("themeId", theme.optString("id")));
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/collects/remove.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null || !store.remove(COLLECTS, "id", user.optString("id") + "/" + request.param("themeId"))) {
				return StubServer.fail("not a favourite");
			}
			return StubServer.ok();
		});
		server.on(API + "/motherbox/collects/query.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject collect : store.filter(COLLECTS, "uid", user.optString("id"))) {
				JSONObject theme = store.find(THEMES, "id", collect.optString("themeId"));
				if (theme != null) {
					found.add(0, theme);
				}
			}
			return themes(store, user, Store.page(found, request.intParam("page", 1), request.intParam("rows", 0)));
		});
		ContestApi.register(server);
		FeedApi.register(server);
	}

	/** The rows sorted by the long key, the largest first. */
	static List<JSONObject> newestFirst(List<JSONObject> rows, String key) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		Collections.sort(sorted, Comparator.comparingLong((JSONObject row) -> row.optLong(key)).reversed());
		return sorted;
	}

	private static JSONObject themes(Store store, JSONObject user, JSONArray page) throws JSONException {
		JSONArray themes = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			themes.put(theme(store, user, page.getJSONObject(i)));
		}
		return StubServer.ok().put("themes", themes);
	}

	/** The theme as the app reads it, with iscollected for the asking user and the author's user. */
	private static JSONObject theme(Store store, JSONObject user, JSONObject row) throws JSONException {
		JSONObject theme = new JSONObject(row.toString());
		theme.put("iscollected", user != null
				&& store.find(COLLECTS, "id", user.optString("id") + "/" + row.optString("id")) != null ? 1 : 0);
		theme.put("user", brief(store, row.optString("uid"), row.optJSONObject("user")));
		return theme;
	}

	/** Unread replies to the user: addressed to them, or to a theme of theirs (replyToUid = the theme's id). */
	private static List<JSONObject> unread(Store store, JSONObject user) {
		String uid = user.optString("id");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject reply : store.all(REPLIES)) {
			JSONObject theme = store.find(THEMES, "id", reply.optString("themeId"));
			if (reply.optBoolean("unread") && !reply.optString("uid").equals(uid) && (reply.optString("replyToUid").equals(uid)
					|| theme != null && reply.optString("replyToUid").equals(theme.optString("id")) && theme.optString("uid").equals(uid))) {
				found.add(reply);
			}
		}
		return found;
	}

	/** The reply as the app reads it, with the commenter's user and the user replied to. */
	private static JSONObject reply(Store store, JSONObject row) throws JSONException {
		JSONObject reply = new JSONObject(row.toString());
		reply.put("user", brief(store, reply.optString("uid"), reply.optJSONObject("user")));
		JSONObject replyUser = brief(store, reply.optString("replyToUid"), reply.optJSONObject("replyUser"));
		if (replyUser != null) {
			reply.put("replyUser", replyUser);
		}
		return reply;
	}

	/** The user with this id as model/UserInfo2 reads it, from "users"; else given, as the data file has it. */
	private static JSONObject brief(Store store, String uid, JSONObject given) throws JSONException {
		JSONObject user = store.find("users", "id", uid);
		if (user == null) {
			return given;
		}
		String portrait = user.optString("headPortrait", user.optString("portrait", "null"));
		return new JSONObject().put("id", uid).put("name", user.optString("name"))
				.put("nickname", user.optString("nickname")).put("portrait", portrait.isEmpty() ? "null" : portrait)
				.put("type", user.optInt("type", 1)).put("iseditor", user.optInt("iseditor", 0));
	}

	private static String nameOf(Store store, String uid, JSONObject theme) {
		JSONObject user = store.find("users", "id", uid);
		if (user != null) {
			return user.optString("name");
		}
		if (uid.equals(theme.optString("uid"))) {
			return theme.optString("uname");
		}
		JSONObject reply = store.find(REPLIES, "uid", uid);
		return reply == null ? "" : reply.optString("uname");
	}

	/** Plain text from the app's editors as the HTML the app shows themes and replies in. */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
	}
}
