// Stand-in for the app's backend server (see StubServer): the Content part's picture books (tables
// bookcategories and books from the data file; favourites, likes, comments and reads the app sends) and the
// reading log it uploads (table readlogs).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ContentBooks {

	private ContentBooks() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/api/bookcategory/list.json", request -> ContentApi.list("bookcategories", store.all("bookcategories"), request));
		server.on("/api/book/querybycid.json", request -> ContentApi.list("books",
				ContentApi.sorted(store.filter("books", "bookcid", request.param("cid")), "createtime", "true".equals(request.param("asc"))), request));
		server.on("/api/bookhot/list.json", request -> ContentApi.list("books", ContentApi.sorted(store.all("books"), "like", false), request));
		server.on("/api/booknew/list.json", request -> ContentApi.list("books", ContentApi.sorted(store.all("books"), "createtime", false), request));
		server.on("/api/bookcollect/querybyuser.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			List<JSONObject> books = new ArrayList<JSONObject>();
			for (JSONObject row : store.filter("bookcollects", "userid", user.optString("id"))) {
				JSONObject book = store.find("books", "id", row.optString("bid"));
				if (book != null) {
					books.add(book);
				}
			}
			return ContentApi.list("books", books, request);
		});
		server.on("/api/bookcollect/add.json", request -> ContentApi.collect(store, request, "books", "bookcollects", "bid", 113, true));
		server.on("/api/bookcollect/remove.json", request -> ContentApi.collect(store, request, "books", "bookcollects", "bid", 113, false));
		server.on("/api/book/get.json", request -> {
			JSONObject book = store.find("books", "id", request.param("id"));
			return book == null ? StubServer.reply(113, "not found")
					: StubServer.ok().put("book", ContentApi.collected(store, ContentApi.copy(book), "bookcollects", "bid", request));
		});
		server.on("/api/bookcomment/querybybook.json", request -> ContentApi.comments(store, "bookcomments", "bookid", request));
		server.on("/api/bookcomment/create.json", request -> ContentApi.comment(store, "books", "bookcomments", "bookid", 113, request));
		server.on("/api/book/read.json", request -> ContentApi.count(store, request, "books", "bid", "read", "bookreads"));
		server.on("/api/readlog/create.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			if (user == null) {
				return StubServer.fail("not logged in");
			}
			JSONObject log = new JSONObject(request.params()).put("userid", user.optString("id"));
			log.remove("token");
			store.add("readlogs", log);
			return StubServer.ok().put("localid", request.intParam("localid", 0));
		});
	}
}
