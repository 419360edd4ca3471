// Stand-in for the app's backend server (see StubServer): the endpoints of the Account part (users, token
// verify, the home2 and android_activ documents, gift cards, SMS, recommended apps, statistics); the
// class endpoints are in ClassApi. Tables: users, giftcards, sms, mails, statics, statistics.
package stubserver;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountApi {

	/** The keys of a user as the app parses them (LoginPayload "user", flat user). */
	private static final String[] USER_KEYS = { "id", "name", "nickname", "headPortrait", "gender", "born",
			"mailaddress", "province", "city", "district", "point" };

	private AccountApi() {
	}

	static void register(StubServer server) {
		Store store = server.store();
		server.on("/api/user/register.zs.json", request -> {
			String name = request.param("name");
			String password = request.param("password");
			String mail = request.param("mailaddress");
			if (isEmpty(name) || isEmpty(password)) {
				return StubServer.fail("name and password required");
			}
			synchronized (store) {
				if (store.find("users", "name", name) != null) {
					return StubServer.reply(103, "user name taken");
				}
				if (mail != null && store.find("users", "mailaddress", mail) != null) {
					return StubServer.reply(104, "e-mail taken");
				}
				JSONObject user = newUser(store, name, name, JSONObject.NULL, 1);
				user.put("password", password).put("mailaddress", mail == null ? JSONObject.NULL : mail)
						.put("zstoken", "zs" + user.getString("id"));
				return payload(user, store.issueToken(user.getString("id")));
			}
		});
		server.on("/api/user/login.zs.json", request -> {
			String name = request.param("name");
			JSONObject user = name == null ? null : store.find("users", "name", name);
			if (user == null && name != null) {
				user = store.find("users", "mailaddress", name);
			}
			if (user == null) {
				return StubServer.reply(105, "unknown user");
			}
			if (!passwordMatches(user, request.param("password"))) {
				return StubServer.reply(106, "wrong password");
			}
			return payload(user, store.issueToken(user.getString("id")));
		});
		server.on("/api/user/login.third.zs.json", request -> {
			String openId = request.param("open_id");
			if (isEmpty(openId)) {
				return StubServer.fail("open_id required");
			}
			synchronized (store) {
				JSONObject user = store.find("users", "openId", openId);
				if (user == null) {
					String nickname = request.param("nickname");
					Object portrait = request.param("portrait");
					user = newUser(store, nickname == null ? openId : nickname, nickname,
							portrait == null ? JSONObject.NULL : portrait, request.intParam("gender", 1));
					user.put("openId", openId).put("mailaddress", JSONObject.NULL).put("zstoken", "");
				}
				String name = request.param("name");
				if (name != null && user.optString("zstoken").isEmpty()) {
					JSONObject account = store.find("users", "name", name);
					if (account == null || account == user) {
						user.put("name", name).put("password", request.param("password"))
								.put("mailaddress", request.param("mailaddress")).put("zstoken", "zs" + user.getString("id"));
					} else if (account.isNull("openId") && passwordMatches(account, request.param("password"))) {
						store.remove("users", "id", user.getString("id"));
						user = account.put("openId", openId);
					}
				}
				return payload(user, store.issueToken(user.getString("id")));
			}
		});
		server.on("/api/user/update.zs.json", request -> {
			JSONObject user = user(store, request);
			for (String key : new String[] { "nickname", "mailaddress", "province", "city", "district" }) {
				if (request.param(key) != null) {
					user.put(key, request.param(key));
				}
			}
			for (String key : new String[] { "gender", "born" }) {
				if (request.param(key) != null) {
					user.put(key, request.intParam(key, 0));
				}
			}
			if (request.file("headportrait") != null) {
				user.put("headPortrait", server.saveUpload(request.fileName("headportrait"), request.file("headportrait")));
			}
			// One path for the profile (parsed as LoginPayload) and the avatar (parsed flat): both shapes.
			JSONObject reply = payload(user, request.param("token"));
			for (String key : USER_KEYS) {
				reply.put(key, reply.getJSONObject("user").get(key));
			}
			return reply;
		});
		server.on("/api/user/resetpassword.json", request -> {
			String mail = request.param("mailaddress");
			JSONObject user = mail == null ? null : store.find("users", "mailaddress", mail);
			if (user == null) {
				return StubServer.fail("unknown e-mail");
			}
			String password = UUID.randomUUID().toString().substring(0, 8);
			user.put("password", password);
			store.add("mails", new JSONObject().put("to", mail).put("password", password));
			return StubServer.ok();
		});
		server.on("/api/user/changepassword.zs.json", request -> {
			JSONObject user = user(store, request);
			if (!passwordMatches(user, request.param("oldpswd"))) {
				return StubServer.fail("wrong password");
			}
			if (isEmpty(request.param("newpswd"))) {
				return StubServer.fail("new password required");
			}
			user.put("password", request.param("newpswd"));
			return StubServer.ok();
		});
		server.on("/redroo/token/verify.json",
				request -> StubServer.reply(store.userByToken(request.param("token")) == null ? 0 : 1, null));
		for (String name : new String[] { "home2", "android_activ" }) {
			if (store.document(name) == null) {
				continue; // then looked up in the files folder: a 404 when absent, as a file server answers
			}
			for (String folder : new String[] { "/redroofiles/", "/files/" }) {
				server.on(folder + name, request -> store.document(name));
			}
		}
		server.on("/api/coupon/getcouponbyuser.json", request -> {
			JSONObject user = store.userByToken(request.param("token"));
			JSONObject card = user == null ? null : userCard(store, user);
			return card == null ? StubServer.fail("no card") : StubServer.ok().put("coupon", card);
		});
		server.on("/api/coupon/activate.json", request -> {
			JSONObject user = user(store, request);
			String id = request.param("id");
			synchronized (store) {
				JSONObject card = id == null ? null : store.find("giftcards", "id", id);
				if (card == null) {
					return StubServer.reply(117, "no such card");
				}
				if (!card.isNull("uid")) {
					return StubServer.reply(118, "card already activated");
				}
				JSONObject current = userCard(store, user);
				if (current != null && current.getInt("outdate") == 0) {
					return StubServer.reply(119, "a card is in force");
				}
				if (!card.optString("password").equals(request.param("password"))) {
					return StubServer.reply(120, "wrong password");
				}
				long now = System.currentTimeMillis();
				card.put("uid", user.getString("id")).put("utype", 0).put("activatetime", now)
						.put("closetime", now + card.optLong("duration")).put("outdate", 0);
				return StubServer.ok();
			}
		});
		server.on("/api/sms/getcoupon.json", request -> {
			user(store, request);
			String telephone = request.param("telephone");
			if (isEmpty(telephone)) {
				return StubServer.fail("telephone required");
			}
			synchronized (store) {
				for (JSONObject card : store.all("giftcards")) {
					if (card.isNull("uid") && store.find("sms", "cardId", card.getString("id")) == null) {
						store.add("sms", new JSONObject().put("telephone", telephone).put("cardId", card.getString("id"))
								.put("password", card.optString("password")));
						return StubServer.ok();
					}
				}
			}
			return StubServer.fail("no card left");
		});
		server.on("/api/static/get.json", request -> {
			user(store, request);
			String name = request.param("name");
			JSONObject entry = name == null ? null : store.find("statics", "name", name);
			return entry == null ? StubServer.fail("no " + name) : StubServer.ok().put("recommends", entry.get("recommends"));
		});
		server.on("/zsfenxi/data", request -> {
			store.add("statistics", new JSONObject(request.params()));
			return StubServer.ok();
		});
		ClassApi.register(server);
	}

	/** The user the request's token was issued for; otherwise the request fails. */
	static JSONObject user(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null) {
			throw new Exception("invalid token");
		}
		return user;
	}

	/** A user as photos, comments and shares show it (PersonBrief). */
	static JSONObject brief(JSONObject user) throws JSONException {
		return new JSONObject().put("id", user.get("id")).put("name", user.opt("name"))
				.put("nickname", user.opt("nickname")).put("portrait", user.opt("headPortrait")).put("type", 0)
				.put("iseditor", 0);
	}

	static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static JSONObject newUser(Store store, String name, String nickname, Object portrait, int gender)
			throws JSONException {
		JSONObject user = new JSONObject().put("id", String.valueOf(store.nextId())).put("name", name)
				.put("nickname", nickname).put("headPortrait", portrait).put("gender", gender).put("born", 0)
				.put("province", JSONObject.NULL).put("city", JSONObject.NULL).put("district", JSONObject.NULL)
				.put("point", "0");
		store.add("users", user);
		return user;
	}

	private static boolean passwordMatches(JSONObject user, String password) {
		return password != null && !user.isNull("password") && password.equals(user.optString("password"));
	}

	private static JSONObject payload(JSONObject user, String token) throws JSONException {
		JSONObject brief = new JSONObject();
		for (String key : USER_KEYS) {
			brief.put(key, user.isNull(key) ? JSONObject.NULL : user.get(key));
		}
		return StubServer.ok().put("token", token).put("zstoken", user.optString("zstoken", "")).put("user", brief);
	}

	/** The user's latest gift card, its outdate brought up to now; null when there is none. */
	private static JSONObject userCard(Store store, JSONObject user) throws JSONException {
		JSONObject latest = null;
		for (JSONObject card : store.filter("giftcards", "uid", user.getString("id"))) {
			if (latest == null || card.optLong("closetime") > latest.optLong("closetime")) {
				latest = card;
			}
		}
		return latest == null ? null : latest.put("outdate", latest.optLong("closetime") < System.currentTimeMillis() ? 1 : 0);
	}
}
