// Stand-in for the app's backend server (see StubServer): the endpoints of the Content part.
package stubserver;

final class ContentApi {

	private ContentApi() {
	}

	static void register(StubServer server) {
	}
}
