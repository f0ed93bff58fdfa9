/*
 * Drives game-server requests end to end: each test builds a Request with BitterSamRequestFactory,
 * hands it to the RequestManager with this class as listener, and checks the callback plus the
 * state left in Globals, the cache dir or the GameServer. The listener methods turn each callback
 * into a label in calls, and run() demands exactly one label per request. Tests that point the
 * client elsewhere set the WSConfig root URL system properties, either at a closed loopback port
 * or at a local HttpServer; tearDown stops any such responder and puts both properties back on the
 * GameServer's base URL.
 */
package com.bradevik.bittersam.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.RequestManager;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestManager;
import com.bradevik.bittersam.util.DeviceID;
import com.bradevik.bittersam.util.GameAssetManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game-server requests through BitterSamRequestService as RequestManager starts it. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest implements RequestManager.RequestListener {

	private final AppHost host = new AppHost();
	/**
	 * Callback labels in arrival order: "finished", "connection <status>", "data" or "custom".
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Bundle from the latest onRequestFinished, read by the assertions that follow run().
	 */
	private Bundle result;
	private GameServer server;
	private Application app;
	private RequestManager manager;
	private String udid;
	/**
	 * Local HTTP server started only by replyWithoutDataOrEmptyGivesDataError; null in the other
	 * tests, which tearDown checks before stopping it.
	 */
	private HttpServer responder;

	@Before
	public void setUp() throws Exception {
		server = AppHost.server();
		AppHost.newProcess();
		app = AppHost.app();
		manager = BitterSamRequestManager.from(app);
		Globals.from(app); // made on the main thread first, as MainActivity does (FxPlayer needs a Looper)
		// The device ID the requests carry and the GameServer's lookups (getUserId, getPushToken)
		// are keyed by.
		udid = DeviceID.getID(app);
	}

	@After
	public void tearDown() {
		if (responder != null) {
			responder.stop(0);
		}
		System.setProperty(WSConfig.SERVER_ROOT_URL_PROPERTY, server.getBaseUrl());
		System.setProperty(WSConfig.GAME_DATA_ROOT_URL_PROPERTY, server.getBaseUrl());
	}

	/**
	 * Clears the labels, runs the request, lets host.settle() drain the pending work, then insists
	 * on exactly one callback, so a request that reports twice or never fails here.
	 */
	private String run(Request request) throws Exception {
		calls.clear();
		manager.execute(request, this);
		host.settle();
		assertEquals(1, calls.size());
		return calls.get(0);
	}

	@Test
	public void registerThenPushTokenAndFacebookData() throws Exception {
		// Registration with a null second argument: the GameServer answers with profile "standard"
		// and change timestamp "1400000000", and the user ID it created for this device must now
		// be in Globals.
		assertEquals("finished", run(BitterSamRequestFactory.register(udid, null)));
		assertEquals("standard", result.getString(BitterSamRequestFactory.BUNDLE_EXTRA_PROFILE));
		assertEquals("1400000000", result.getString(BitterSamRequestFactory.BUNDLE_EXTRA_CHANGE_TIMESTAMP));
		String userId = server.getUserId(udid);
		assertEquals(userId, Globals.from(app).getUserID());

		assertEquals("finished", run(BitterSamRequestFactory.updatePushToken(udid, "push-1")));
		assertEquals("push-1", server.getPushToken(udid));

		// Not logged in before the Facebook update; afterwards Globals holds the first name the
		// GameServer returns and reports logged in.
		assertFalse(Globals.from(app).isLoggedIn());
		assertEquals("finished", run(BitterSamRequestFactory.updateFacebookData(udid, "fb-1")));
		assertEquals("fb-1", server.getFacebookToken(userId));
		assertEquals("Robin", Globals.from(app).getFirstName());
		assertTrue(Globals.from(app).isLoggedIn());
	}

	@Test
	public void fetchGameDataAndDownloadSlice() throws Exception {
		assertEquals("finished", run(BitterSamRequestFactory.fetchGameData("standard")));
		// The whole reply body comes back as one string, so the test parses it again to reach
		// data.profile.name.
		JSONObject doc = new JSONObject(result.getString(BitterSamRequestFactory.BUNDLE_EXTRA_FULL_BODY));
		assertEquals("standard", doc.getJSONObject("data").getJSONObject("profile").getString("name"));

		String name = GameAssetManager.getLevelFilename(1, 2);
		// Downloads World1Level2.xml into the cache dir under the name GameAssetManager gives
		// world 1, level 2; the saved text must equal the file the GameServer serves from its data
		// dir.
		assertEquals("finished", run(BitterSamRequestFactory.downloadSlice("/slices/World1Level2.xml", 1, 2, name, "w1l2", "1400000000")));
		String served = new String(Files.readAllBytes(new File(GameServer.DEFAULT_DATA_DIR, "www/slices/World1Level2.xml").toPath()), "UTF-8");
		assertEquals(served, new String(Files.readAllBytes(new File(app.getCacheDir(), name).toPath()), "UTF-8"));
	}

	@Test
	public void nothingListeningGivesConnectionError() throws Exception {
		// Binding port 0 lets the OS pick a free loopback port; closing the socket right away
		// leaves a port with nothing listening, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty(WSConfig.SERVER_ROOT_URL_PROPERTY, "http://127.0.0.1:" + port);
		// The failure arrives as a connection error with ConnectionException.NO_RESPONSE, and no
		// user ID is stored.
		assertEquals("connection " + ConnectionException.NO_RESPONSE, run(BitterSamRequestFactory.register(udid, null)));
		assertEquals("", Globals.from(app).getUserID());
	}

	@Test
	public void replyWithoutDataOrEmptyGivesDataError() throws Exception {
		responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		responder.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// A POST gets a JSON object with only an error key; any other method gets status
				// 200 with no body, since a length of -1 tells HttpServer that no body follows.
				byte[] body = "POST".equals(exchange.getRequestMethod()) ? "{\"error\":\"x\"}".getBytes("UTF-8") : new byte[0];
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		responder.start();
		String root = "http://127.0.0.1:" + responder.getAddress().getPort();
		System.setProperty(WSConfig.SERVER_ROOT_URL_PROPERTY, root);
		System.setProperty(WSConfig.GAME_DATA_ROOT_URL_PROPERTY, root);
		// Both root URLs point here, so registration and the game-data fetch each end in a data
		// error, and registration stores no user ID.
		assertEquals("data", run(BitterSamRequestFactory.register(udid, null)));
		assertEquals("", Globals.from(app).getUserID());
		assertEquals("data", run(BitterSamRequestFactory.fetchGameData("standard")));
	}

	@Test
	public void detachedListenerGetsCachedResultWhenReattached() throws Exception {
		Request request = BitterSamRequestFactory.register(udid, null);
		// Calls execute directly rather than through run() so the listener can be detached while
		// the request is still in progress.
		manager.execute(request, this);
		assertTrue(manager.isRequestInProgress(request));
		manager.removeRequestListener(this);
		// With no listener attached, settling lets the request finish without any callback being
		// recorded.
		host.settle();
		assertTrue(calls.isEmpty());
		assertFalse(manager.isRequestInProgress(request));

		// After reattaching, callListenerWithCachedData replays the stored result; it only shows
		// up once the main looper is idled, and it must arrive as a single "finished" with the
		// registration bundle.
		manager.addRequestListener(this, request);
		manager.callListenerWithCachedData(this, request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[finished]", calls.toString());
		assertEquals("standard", result.getString(BitterSamRequestFactory.BUNDLE_EXTRA_PROFILE));
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		calls.add("finished");
		result = resultData;
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		calls.add("connection " + statusCode);
	}

	@Override
	public void onRequestDataError(Request request) {
		calls.add("data");
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		calls.add("custom");
	}
}
