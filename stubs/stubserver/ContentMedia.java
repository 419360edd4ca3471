// Stand-in for the app's backend server (see StubServer): the Content part's videos (tables videocategories
// and videos; watches the app reports), stories (stories), e-books (ebooks, with their pages) and H5 games
// (h5games), all from the data file, with their searches.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ContentMedia {

	private ContentMedia() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/api/resvideocategory/list.json", request -> ContentApi.list("resvideocategories", ContentApi.categories(store, "videocategories", request), request));
		server.on("/api/resvideo/querybycid.json", request -> {
			String cid = request.param("cid");
			List<JSONObject> videos = new ArrayList<JSONObject>();
			for (JSONObject video : store.all("videos")) {
				JSONObject category = store.find("videocategories", "id", video.optString("cid"));
				if (video.optString("cid").equals(cid) || category != null && category.optString("pid").equals(cid)) {
					videos.add(video);
				}
			}
			return ContentApi.list("videos", ContentApi.sorted(videos, "createtime", "true".equals(request.param("asc"))), request);
		});
		server.on("/api/videoIndex/search.json", request -> ContentApi.list("videos", ContentApi.search(store, "videos", "name", request), request));
		server.on("/api/resvideo/watch.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject video = store.find("videos", "id", request.param("id"));
			if (user == null || video == null) {
				return StubServer.fail(user == null ? "not logged in" : "not found");
			}
			String watchId = String.valueOf(store.nextId());
			synchronized (store) {
				video.put("watch", video.optInt("watch") + 1);
			}
			store.add("watches", new JSONObject().put("watch_id", watchId).put("userid", user.optString("id"))
					.put("id", video.optString("id")).put("starttime", System.currentTimeMillis()));
			return StubServer.ok().put("watch_id", watchId);
		});
		server.on("/api/resvideo/watchend.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject watch = store.find("watches", "watch_id", request.param("watch_id"));
			if (user == null || watch == null || !watch.optString("userid").equals(user.optString("id"))) {
				return StubServer.fail("not found");
			}
			synchronized (store) {
				watch.put("endtime", System.currentTimeMillis());
			}
			return StubServer.ok();
		});
		server.on("/api/story/listgood.json", request -> ContentApi.list("stories", store.all("stories"), request));
		server.on("/api/story/get.json", request -> {
			JSONObject story = store.find("stories", "id", request.param("id"));
			return story == null ? StubServer.fail("not found") : StubServer.ok().put("story", story);
		});
		server.on("/api/storyIndex/search.json", request -> ContentApi.list("stories", ContentApi.search(store, "stories", "title", request), request));
		server.on("/api/ebook/list.json", request -> ContentApi.list("ebooks", withoutPages(store.all("ebooks")), request));
		server.on("/api/ebookIndex/search.json", request -> ContentApi.list("ebooks", withoutPages(ContentApi.search(store, "ebooks", "title", request)), request));
		server.on("/api/ebook/get.json", request -> {
			JSONObject ebook = store.find("ebooks", "id", request.param("id"));
			return ebook == null ? StubServer.fail("not found") : StubServer.ok().put("ebooks", ebook);
		});
		server.on("/api/ebook/read.json", request -> ContentApi.count(store, request, "ebooks", "id", "read", "ebookreads"));
		server.on("/api/h5game/list.json", request -> ContentApi.list("h5games", store.all("h5games"), request));
	}

	/** The e-books as the lists give them: without their pages. */
	private static List<JSONObject> withoutPages(List<JSONObject> ebooks) throws org.json.JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject ebook : ebooks) {
			JSONObject item = ContentApi.copy(ebook);
			item.remove("pages");
			result.add(item);
		}
		return result;
	}
}
