// Stand-in for the network image search the app's picture chooser calls (http://image.baidu.com/i with
// tn=baiduimagejson), a third party that can't be had. It searches the data file's table baiduimages
// (rows in the search's own item shape: objURL, middleURL, largeTnImageUrl, hasLarge, width, height, type,
// filesize, fromPageTitleEnc, token) for the word in fromPageTitleEnc, rn items a page, pn the page
// (from 1, as the app counts), and answers with the count and the time the search took.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class ImageSearchApi {

	private ImageSearchApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/i", request -> {
			long start = System.nanoTime();
			String word = String.valueOf(request.param("word")).toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject image : store.all("baiduimages")) {
				if (image.optString("fromPageTitleEnc").toLowerCase(Locale.ROOT).contains(word)) {
					found.add(image);
				}
			}
			return new JSONObject().put("displayNum", found.size()).put("bdFmtDispNum", String.format("%,d", found.size()))
					.put("bdSearchTime", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e9))
					.put("data", Store.page(found, request.intParam("pn", 1), request.intParam("rn", 30)));
		});
	}
}
