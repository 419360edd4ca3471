// Stand-in for the app's backend server (see StubServer): the endpoints of the Account part.
package stubserver;

final class AccountApi {

	private AccountApi() {
	}

	static void register(StubServer server) {
	}
}
