// Stand-in for the app's backend server (see StubServer): one endpoint's work.
package stubserver;

public interface Endpoint {

	/** Returns the reply body: a JSONObject, JSONArray or String, sent with HTTP 200. */
	Object handle(Request request) throws Exception;
}
