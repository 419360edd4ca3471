// Stand-in for the app's backend server (see StubServer): the class endpoints of the Account part (classes,
// children and their class memberships, class shares, the class gallery and its comments, teacher reviews).
// Tables: classes (teachers: [{id, name}]), children, members ({classId, childId, verified}), classshares,
// galleries ({id, cid, name, description, createTime}), photos, photocomments (listed, added, deleted by their
// author), reviews, reviewcomments.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClassApi {

	private ClassApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/api/class/querybytid.json", request -> {
			String userId = AccountApi.user(store, request).getString("id");
			JSONArray classes = new JSONArray();
			for (JSONObject clazz : store.all("classes")) {
				boolean mine = false;
				JSONArray teachers = clazz.optJSONArray("teachers");
				for (int i = 0; teachers != null && i < teachers.length(); i++) {
					mine |= userId.equals(teachers.getJSONObject(i).optString("id"));
				}
				for (JSONObject member : store.filter("members", "classId", clazz.getString("id"))) {
					JSONObject child = store.find("children", "id", member.getString("childId"));
					mine |= child != null && userId.equals(child.optString("parentId"));
				}
				if (mine) {
					classes.put(clazz);
				}
			}
			return StubServer.ok().put("classes", classes);
		});
		server.on("/api/class/get.json", request -> {
			AccountApi.user(store, request);
			JSONObject clazz = find(store, "classes", request.param("id"));
			JSONArray children = new JSONArray();
			for (JSONObject member : store.filter("members", "classId", clazz.getString("id"))) {
				children.put(store.find("children", "id", member.getString("childId")));
			}
			return StubServer.ok().put("clazz", new JSONObject(clazz.toString()).put("children", children));
		});
		server.on("/api/children/querybypid.json", request -> StubServer.ok().put("children",
				new JSONArray(store.filter("children", "parentId", AccountApi.user(store, request).getString("id")))));
		server.on("/api/children/get.json", request -> {
			JSONObject child = ownChild(store, request, request.param("id"));
			JSONArray classes = new JSONArray();
			for (JSONObject member : store.filter("members", "childId", child.getString("id"))) {
				JSONObject clazz = store.find("classes", "id", member.getString("classId"));
				classes.put(new JSONObject(clazz.toString()).put("verified", member.optString("verified", "1")));
			}
			return StubServer.ok().put("child", new JSONObject(child.toString()).put("classes", classes));
		});
		server.on("/api/children/create.json", request -> {
			JSONObject user = AccountApi.user(store, request);
			if (AccountApi.isEmpty(request.param("name"))) {
				return StubServer.fail("name required");
			}
			JSONObject child = new JSONObject().put("id", String.valueOf(store.nextId()))
					.put("parentId", user.getString("id")).put("headPortrait", JSONObject.NULL).put("born", 0);
			store.add("children", saveChild(server, request, child));
			return StubServer.ok();
		});
		server.on("/api/children/update.json", request -> {
			saveChild(server, request, ownChild(store, request, request.param("id")));
			return StubServer.ok();
		});
		server.on("/api/children/delete.json", request -> {
			String id = ownChild(store, request, request.param("id")).getString("id");
			store.remove("children", "id", id);
			store.remove("members", "childId", id);
			return StubServer.ok();
		});
		server.on("/api/children/enterclass.json", request -> {
			JSONObject child = ownChild(store, request, request.param("childId"));
			JSONObject clazz = find(store, "classes", request.param("classId"));
			synchronized (store) {
				if (member(store, clazz.getString("id"), child.getString("id")) >= 0) {
					return StubServer.reply(142, "already joined");
				}
				store.add("members", new JSONObject().put("classId", clazz.getString("id"))
						.put("childId", child.getString("id")).put("verified", "1"));
			}
			return StubServer.ok();
		});
		server.on("/api/children/leaveclass.json", request -> {
			JSONObject child = ownChild(store, request, request.param("childId"));
			synchronized (store) {
				int at = member(store, String.valueOf(request.param("classId")), child.getString("id"));
				if (at < 0) {
					return StubServer.fail("not a member");
				}
				store.table("members").remove(at);
			}
			return StubServer.ok();
		});
		server.on("/api/classshare/querybycid.json", request -> {
			AccountApi.user(store, request);
			List<JSONObject> shares = new ArrayList<JSONObject>();
			for (JSONObject share : store.filter("classshares", "cid", request.param("cid"))) {
				if (request.param("type") == null || request.param("type").equals(share.optString("type"))) {
					shares.add(share);
				}
			}
			return StubServer.ok().put("classshares", page(request, newest(shares, "time")));
		});
		server.on("/api/classshare/create.json", request -> {
			JSONObject user = AccountApi.user(store, request);
			JSONObject share = new JSONObject().put("id", String.valueOf(store.nextId()))
					.put("type", request.intParam("type", 1)).put("utype", 0).put("uid", user.getString("id"))
					.put("author", nickname(user)).put("cid", find(store, "classes", request.param("cid")).getString("id"))
					.put("time", System.currentTimeMillis());
			for (String key : new String[] { "cover", "title", "content", "bid", "sid", "reason" }) {
				share.put(key, request.param(key) == null ? "" : request.param(key));
			}
			store.add("classshares", share);
			return StubServer.ok();
		});
		server.on("/api/class/gallery/list.json", request -> {
			AccountApi.user(store, request);
			return StubServer.ok().put("galleries",
					page(request, newest(store.filter("galleries", "cid", request.param("cid")), "createTime")));
		});
		server.on("/api/class/gallery/image/show.json", request -> {
			AccountApi.user(store, request);
			List<JSONObject> photos = new ArrayList<JSONObject>();
			for (JSONObject gallery : store.filter("galleries", "cid", request.param("cid"))) {
				photos.addAll(store.filter("photos", "gid", gallery.getString("id")));
			}
			return StubServer.ok().put("galleries", page(request, newest(photos, "createTime")));
		});
		server.on("/api/class/gallery/image/list.json", request -> {
			AccountApi.user(store, request);
			return StubServer.ok().put("images", new JSONArray(store.filter("photos", "gid", request.param("gid"))));
		});
		server.on("/api/class/gallery/image/comment/list.json", request -> {
			AccountApi.user(store, request);
			return StubServer.ok().put("comments",
					page(request, newest(store.filter("photocomments", "imageId", request.param("image_id")), "replyTime")));
		});
		server.on("/api/class/gallery/image/comment/create.json", request -> {
			JSONObject user = AccountApi.user(store, request);
			JSONObject photo = find(store, "photos", request.param("image_id"));
			if (AccountApi.isEmpty(request.param("comment"))) {
				return StubServer.fail("comment required");
			}
			store.add("photocomments", new JSONObject().put("id", String.valueOf(store.nextId()))
					.put("imageId", photo.getString("id")).put("utype", 0).put("uid", user.getString("id"))
					.put("comment", request.param("comment")).put("replyTime", System.currentTimeMillis())
					.put("user", AccountApi.brief(user)));
			synchronized (store) {
				photo.put("commentNum", photo.optInt("commentNum") + 1);
			}
			return StubServer.ok();
		});
		server.on("/api/class/gallery/image/comment/delete.json", request -> {
			JSONObject user = AccountApi.user(store, request);
			JSONObject comment = find(store, "photocomments", request.param("id"));
			if (!user.getString("id").equals(comment.optString("uid"))) {
				return StubServer.fail("not your comment");
			}
			store.remove("photocomments", "id", comment.getString("id"));
			JSONObject photo = store.find("photos", "id", comment.optString("imageId"));
			synchronized (store) {
				if (photo != null) {
					photo.put("commentNum", Math.max(0, photo.optInt("commentNum") - 1));
				}
			}
			return StubServer.ok();
		});
		server.on("/api/review/querybychildid.json", request -> {
			AccountApi.user(store, request);
			return StubServer.ok().put("reviews",
					page(request, newest(store.filter("reviews", "childId", request.param("childId")), "reviewTime")));
		});
		server.on("/api/review/querycomments.json", request -> {
			AccountApi.user(store, request);
			return StubServer.ok().put("reviewcomments",
					page(request, newest(store.filter("reviewcomments", "reviewId", request.param("reviewId")), "replyTime")));
		});
		server.on("/api/review/reply.json", request -> {
			JSONObject user = AccountApi.user(store, request);
			JSONObject review = find(store, "reviews", request.param("reviewId"));
			if (AccountApi.isEmpty(request.param("content"))) {
				return StubServer.fail("content required");
			}
			store.add("reviewcomments", new JSONObject().put("id", String.valueOf(store.nextId()))
					.put("reviewId", review.getString("id")).put("uid", user.getString("id"))
					.put("username", nickname(user)).put("content", request.param("content"))
					.put("replyTime", System.currentTimeMillis()));
			return StubServer.ok();
		});
	}

	/** The row of table with this id; otherwise the request fails. */
	private static JSONObject find(Store store, String table, String id) throws Exception {
		JSONObject row = id == null ? null : store.find(table, "id", id);
		if (row == null) {
			throw new Exception("no such " + table + " " + id);
		}
		return row;
	}

	/** The child with this id of the user the token was issued for; otherwise the request fails. */
	private static JSONObject ownChild(Store store, Request request, String id) throws Exception {
		JSONObject child = find(store, "children", id);
		if (!AccountApi.user(store, request).getString("id").equals(child.optString("parentId"))) {
			throw new Exception("not your child");
		}
		return child;
	}

	private static JSONObject saveChild(StubServer server, Request request, JSONObject child) throws Exception {
		child.put("gender", request.intParam("gender", 1));
		if (request.param("name") != null) {
			child.put("name", request.param("name"));
		}
		if (request.param("born") != null) {
			child.put("born", request.intParam("born", 0));
		}
		if (request.file("headportrait") != null) {
			child.put("headPortrait", server.saveUpload(request.fileName("headportrait"), request.file("headportrait")));
		}
		return child;
	}

	/** The index of the class membership in table members, or -1. */
	private static int member(Store store, String classId, String childId) throws JSONException {
		JSONArray members = store.table("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			if (classId.equals(member.optString("classId")) && childId.equals(member.optString("childId"))) {
				return i;
			}
		}
		return -1;
	}

	private static String nickname(JSONObject user) {
		return user.isNull("nickname") ? user.optString("name") : user.optString("nickname");
	}

	/** The rows newest first by timeKey; of the same time, the one added last first. */
	private static List<JSONObject> newest(List<JSONObject> rows, String timeKey) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		Collections.reverse(sorted);
		sorted.sort((a, b) -> Long.compare(b.optLong(timeKey), a.optLong(timeKey)));
		return sorted;
	}

	private static JSONArray page(Request request, List<JSONObject> rows) {
		return Store.page(rows, request.intParam("page", 1), request.intParam("rows", 0));
	}
}
