// Stand-in for the app's backend server (see StubServer): the contest endpoints of the Community part
// (/api/activity/...); attend enters or replaces the user's work. Data file table "works": rows as the app's model/ActivityItem reads them, plus
// "userId" (the entrant) and "createTime"; the votes cast are kept in table "work_votes".
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContestApi {

	private static final String WORKS = "works";
	private static final String VOTES = "work_votes";

	private ContestApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on(CommunityApi.API + "/activity/work/list.json", request -> {
			List<JSONObject> works = CommunityApi.newestFirst(store.filter(WORKS, "activityId",
					request.param("activity_id")), request.intParam("order_type", 0) == 1 ? "votedNum" : "createTime");
			JSONArray page = Store.page(works, request.intParam("page", 1), request.intParam("rows", 0));
			JSONArray result = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				result.put(work(store, null, page.getJSONObject(i)));
			}
			return StubServer.ok().put("total", works.size()).put("works", result);
		});
		server.on(CommunityApi.API + "/activity/work/getbyuser.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			for (JSONObject work : store.filter(WORKS, "userId", user.optString("id"))) {
				if (work.optString("activityId").equals(request.param("activity_id"))) {
					return StubServer.ok().put("work", work(store, user, work));
				}
			}
			return StubServer.ok();
		});
		server.on(CommunityApi.API + "/activity/attend.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null || request.param("activity_id") == null) {
				return StubServer.fail("not logged in");
			}
			JSONObject work = null;
			for (JSONObject mine : store.filter(WORKS, "userId", user.optString("id"))) {
				if (mine.optString("activityId").equals(request.param("activity_id"))) {
					work = mine;
				}
			}
			if (work == null) {
				work = new JSONObject().put("id", String.valueOf(store.nextId())).put("userId", user.optString("id"))
						.put("activityId", request.param("activity_id")).put("votedNum", 0)
						.put("createTime", System.currentTimeMillis());
				store.add(WORKS, work);
			}
			JSONArray images = new JSONArray();
			for (byte[] image : request.fileList("image")) {
				images.put(server.saveUpload("image.jpg", image));
			}
			synchronized (store) {
				work.put("username", user.optString("name")).put("childname", request.param("childname"))
						.put("childage", request.param("childage")).put("team", request.param("team"))
						.put("school", request.param("school")).put("description", request.param("description"))
						.put("images", images).put("image", images.length() > 0 ? images.get(0) : "");
			}
			return StubServer.ok();
		});
		server.on(CommunityApi.API + "/activity/work/delete.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject work = store.find(WORKS, "id", request.param("work_id"));
			if (user == null || work == null || !work.optString("userId").equals(user.optString("id"))) {
				return StubServer.fail("not the entrant");
			}
			store.remove(WORKS, "id", work.optString("id"));
			store.remove(VOTES, "workId", work.optString("id"));
			return StubServer.ok();
		});
		server.on(CommunityApi.API + "/activity/work/vote.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject work = store.find(WORKS, "id", request.param("work_id"));
			if (user == null || work == null || !work.optString("activityId").equals(request.param("activity_id"))) {
				return StubServer.fail("not logged in or no such work");
			}
			store.add(VOTES, new JSONObject().put("userId", user.optString("id"))
					.put("activityId", work.optString("activityId")).put("workId", work.optString("id")));
			synchronized (store) {
				work.put("votedNum", work.optInt("votedNum") + 1);
			}
			return StubServer.ok();
		});
		server.on(CommunityApi.API + "/activity/vote/getvotenum.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			int votes = 0;
			for (JSONObject vote : store.filter(VOTES, "userId", user.optString("id"))) {
				if (vote.optString("activityId").equals(request.param("activity_id"))) {
					votes++;
				}
			}
			return StubServer.ok().put("voteNum", votes);
		});
	}

	/** The work as the app reads it, with voted = the votes the user (null: nobody) cast for it. */
	private static JSONObject work(Store store, JSONObject user, JSONObject row) throws JSONException {
		int voted = 0;
		for (JSONObject vote : store.filter(VOTES, "workId", row.optString("id"))) {
			if (user != null && vote.optString("userId").equals(user.optString("id"))) {
				voted++;
			}
		}
		return new JSONObject(row.toString()).put("voted", voted);
	}
}
