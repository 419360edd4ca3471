// Stand-in for the app's backend server (see StubServer): the endpoints of the Community part.
package stubserver;

final class CommunityApi {

	private CommunityApi() {
	}

	static void register(StubServer server) {
	}
}
