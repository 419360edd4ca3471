/*
 * Binds the real MessageService under Robolectric, then registers clients whose Handlers on the
 * main looper record every message they get. Each send idles the main looper, so replies the
 * service sends right away are in received or replies before send returns. Network replies come
 * from other threads and are polled with awaitReplies. bind must run before any send, because
 * service is only set once the connection callback has run on the idled looper.
 */
package com.melvera.redkangaroo.family.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.network.NetworkManager;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The request path: clients register with MessageService (140/141), send request bundles (117) that
 * NetworkManager runs, and get the replies (118) as the service routes them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What each client received, as "client what code". */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Holds a copy of the data of each 118 message; awaitReplies counts these and the tests read
	 * their fields.
	 */
	private final List<Bundle> replies = new ArrayList<Bundle>();
	/**
	 * Set by onServiceConnected, which only runs once the main looper is idled in bind.
	 */
	private Messenger service;

	@Before
	public void bind() {
		// Android's part: the service is created when the first client binds, and every client
		// (NetworkManager too, bound from the service's onCreate) gets its binder.
		System.setProperty("robolectric.bindRealServices", "true");
		app.bindService(new Intent(app, MessageService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = new Messenger(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the pending bind so service is set before any test sends.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void unbind() {
		// NetworkManager is a singleton that outlives the test, so its state is cleared here.
		NetworkManager.getInstance(app).cleanup();
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Registers a client as the screens do (140 with class name, interested messages, replyTo). */
	private void register(final String name, int... interests) throws Exception {
		Bundle data = new Bundle();
		data.putString("key_class_name", name);
		data.putIntArray("key_interested_message", interests);
		// The handler runs on the main looper, so it records nothing until the test idles that
		// looper.
		send(140, data, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A missing request code reads as 0, which is why the 141 answer shows up as "A
				// 141 0".
				received.add(name + " " + msg.what + " " + msg.getData().getInt("key_request_code"));
				if (msg.what == 118) {
					replies.add(new Bundle(msg.getData()));
				}
			}
		}));
	}

	private void send(int what, Bundle data, Messenger replyTo) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = replyTo;
		service.send(msg);
		// Running the main looper here delivers the service's immediate answers before send
		// returns.
		ShadowLooper.idleMainLooper();
	}

	private Bundle reply(int code, String status, String body) {
		Bundle data = new Bundle();
		data.putInt("key_request_code", code);
		// Index 0 holds the status and index 1 the body, which is how the tests read
		// key_received_data.
		data.putStringArray("key_received_data", new String[] { status, body });
		return data;
	}

	private void awaitReplies(int count, long millis) throws InterruptedException {
		// Checks every 50 ms until enough replies arrive or the time is used up; a 15000 ms limit
		// allows up to 300 checks. On timeout it returns quietly, and the caller's assertions
		// catch the shortfall.
		for (long waited = 0; replies.size() < count && waited < millis; waited += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void registrationIsAnsweredWith141OnlyWhenListedAnd142EndsIt() throws Exception {
		register("A", 141, 118);
		register("B", 118);
		register("C", 102);
		// Only A listed 141, so only A is answered. C listed neither 141 nor 118, so it gets
		// nothing here or later.
		assertEquals("[A 141 0]", received.toString());

		received.clear();
		send(118, reply(1700, "200", "{\"code\":1}"), null);
		// The reply reaches A and B, the two clients that listed 118.
		assertEquals(2, received.size());
		assertTrue(received.contains("A 118 1700") && received.contains("B 118 1700"));

		Bundle bye = new Bundle();
		bye.putString("key_class_name", "B");
		bye.putIntArray("key_interested_message", new int[] { 118 });
		// Sending 142 with B's name and interests removes B, so only A gets the next reply.
		send(142, bye, null);
		received.clear();
		send(118, reply(1700, "200", "{\"code\":1}"), null);
		assertEquals("[A 118 1700]", received.toString());
	}

	@Test
	public void centrallyHandledRepliesAreNotRelayedButAnsweredWith102Or103() throws Exception {
		register("A", 118, 102, 103);
		// Replies with request code 700 never reach the clients as 118 messages. A 200 status
		// produces a 102 message, and a 700 status with code 0 produces a 103 message.
		send(118, reply(700, "200", "{\"code\":1}"), null);
		send(118, reply(700, "700", "{\"code\":0,\"message\":\"-1\"}"), null);
		assertEquals("[A 102 0, A 103 0]", received.toString());
	}

	@Test
	public void offlineRequestIsAnsweredWithStatus100() throws Exception {
		register("A", 118);
		// With no active network the service answers without any network call, so the reply
		// arrives within send and needs no waiting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Bundle request = ApiRequests.BookApi.BookGet.buildBundle(true, false, new HashMap<String, Object>());
		send(117, request, null);
		assertEquals(1, replies.size());
		assertEquals(607, replies.get(0).getInt("key_request_code"));
		assertTrue(replies.get(0).getBoolean("key_flag"));
		assertEquals("100", replies.get(0).getStringArray("key_received_data")[0]);
		// The offline reply has status "100" and no body.
		assertNull(replies.get(0).getStringArray("key_received_data")[1]);
	}

	@Test
	public void aSecondRequestToABusyUrlIsDroppedAndAStalledOneTimesOutWith700() throws Exception {
		// Port 0 picks a free port. The socket accepts connections but never answers, so a request
		// sent to it stalls.
		ServerSocket silent = new ServerSocket(0);
		try {
			register("A", 118);
			Bundle request = ApiRequests.BookApi.BookRead.buildBundle(new HashMap<String, Object>());
			request.putString("key_url", "http://server.example:" + silent.getLocalPort() + "/api/book/read.json");
			send(117, request, null);
			// Waits up to 2 s for NetworkManager to pick up the request, so the busy check below
			// is meaningful.
			for (int i = 0; i < 100 && !NetworkManager.getInstance(app).hasTasks(); i++) {
				Thread.sleep(20);
			}
			// A second request for the same URL is refused while the first is still running.
			assertFalse(NetworkManager.getInstance(app).sendRequest(new Bundle(request)));

			awaitReplies(1, 15000);
			// The extra second shows that no second reply ever comes, so the refused request
			// produced nothing.
			awaitReplies(2, 1000);
			assertEquals(1, replies.size());
			assertEquals("700", replies.get(0).getStringArray("key_received_data")[0]);
			// After the timeout reply the stalled task is removed.
			assertFalse(NetworkManager.getInstance(app).hasTasks());
		} finally {
			silent.close();
		}
	}

	@Test
	public void requestReachesTheServerAndItsReplyComesBack() throws Exception {
		File data = File.createTempFile("server", ".json");
		FileWriter writer = new FileWriter(data);
		writer.write("{\"bookcategories\":[{\"id\":\"7\",\"name\":\"Fables\"}]}");
		writer.close();
		// The stub server serves this JSON file, so the reply body must contain the category name
		// written above.
		StubServer server = StubServer.start(data, null);
		try {
			register("A", 141, 118);
			send(117, ApiRequests.BookApi.BookCategoryList.buildBundle(new HashMap<String, Object>()), null);
			awaitReplies(1, 10000);
			assertEquals(600, replies.get(0).getInt("key_request_code"));
			String[] result = replies.get(0).getStringArray("key_received_data");
			assertEquals("200", result[0]);
			// The body is passed as the failure message so a mismatch shows what came back.
			assertTrue(result[1], result[1].contains("Fables"));
		} finally {
			server.stop();
		}
	}
}
