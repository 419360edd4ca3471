// Stand-in for the app's backend server (see StubServer): the lists of the Community part the app only reads,
// /api/trendst/list.json and /api/promotion/list.json, and the image search the app asks of an outside host
// (GET /i, reached through the hosts file). Data file tables: "trends" (rows as model/Resource reads them),
// "promotions" (rows as model/Recommendation reads them), "image_search" (rows as model/BaiduImage reads
// them; a row matches when its fromPageTitleEnc holds the word).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedApi {

	private FeedApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on(CommunityApi.API + "/trendst/list.json", request -> StubServer.ok().put("trendsts",
				Store.page(CommunityApi.newestFirst(store.all("trends"), "start_time"), 1, 0)));
		server.on(CommunityApi.API + "/promotion/list.json", request -> StubServer.ok().put("promotions",
				Store.page(store.all("promotions"), request.intParam("page", 1), request.intParam("rows", 0))));
		server.on("/i", request -> {
			long start = System.nanoTime();
			// The app glues its own "?device_imei=..." query onto the word.
			String word = String.valueOf(request.param("word"));
			word = (word.contains("?device_imei=") ? word.substring(0, word.indexOf("?device_imei=")) : word)
					.toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject image : store.all("image_search")) {
				if (image.optString("fromPageTitleEnc").toLowerCase(Locale.ROOT).contains(word)) {
					found.add(image);
				}
			}
			JSONArray data = Store.page(found, request.intParam("pn", 1), request.intParam("rn", 30));
			return new JSONObject().put("displayNum", found.size()).put("bdFmtDispNum", String.valueOf(found.size()))
					.put("bdSearchTime", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e9))
					.put("data", data);
		});
	}
}
