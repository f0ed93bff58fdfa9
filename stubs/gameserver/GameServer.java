package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's web server (the server root and game-data root of WSConfig), which
 * can't be had here. A small HTTP server on a loopback port that answers what the request
 * operations send and read, and sends nothing anywhere:
 * <ul>
 * <li>POST /api/v1/users/login (form Device[udid]): a user id kept per device, and the profile
 * name and change_timestamp of the game-data document it serves:
 * {"data":{"userId":..,"profile":..,"change_timestamp":..}}</li>
 * <li>POST /api/v1/devices/&lt;udid&gt;/update (form Device[push_token]): keeps the device's push
 * token, gives {"data":{}}</li>
 * <li>POST /api/v1/users/&lt;userId&gt;/update_fb_data (form User[fb_token]): keeps the user's
 * Facebook token, gives {"data":{"fbData":..}} with the Facebook user of facebook_user.json (the
 * real server asks Facebook who owns the token; this one knows that one user). An unknown user id
 * gives 404, a missing token 400.</li>
 * <li>GET of any other path: the file of that path under www/ (the game-data document
 * data/bitter-sam/production-&lt;profile&gt;-all.json and the slice files); 404 if there is
 * none.</li>
 * </ul>
 * Its files live in one data folder, by default stubs/gameserver/data of the project. Point the
 * app at it with the system properties WSConfig reads (bittersam.server.root and
 * bittersam.gamedata.root, both set to {@link #getBaseUrl()}).
 */
public final class GameServer {

	/** The data folder, relative to the project's root. */
	public static final File DEFAULT_DATA_DIR = new File("stubs/gameserver/data");

	private static final String GAME_DATA_DIR = "www/data/bitter-sam";
	private static final Pattern GAME_DATA_FILE = Pattern.compile("production-.+-all\\.json");
	private static final Pattern DEVICE_UPDATE = Pattern.compile("/api/v1/devices/([^/]+)/update");
	private static final Pattern FACEBOOK_UPDATE = Pattern.compile("/api/v1/users/([^/]+)/update_fb_data");
	private static final String LOGIN = "/api/v1/users/login";

	private final File mDataDir;
	private final File mWwwDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;

	private final Map<String, String> mUserIdByDevice = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mPushTokenByDevice = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mFacebookTokenByUser = new ConcurrentHashMap<String, String>();
	private int mNextUserId = 1001;

	/**
	 * Starts a server on a free loopback port, serving the default data folder.
	 */
	public static GameServer start() throws IOException {
		return start(DEFAULT_DATA_DIR, 0);
	}

	/**
	 * @param port a loopback port, or 0 for a free one
	 */
	public static GameServer start(File dataDir, int port) throws IOException {
		return new GameServer(dataDir, port);
	}

	private GameServer(File dataDir, int port) throws IOException {
		mDataDir = dataDir.getCanonicalFile();
		mWwwDir = new File(mDataDir, "www");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		mExecutor = Executors.newFixedThreadPool(4);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/**
	 * Stops the server; its port is free again when this returns.
	 */
	public void stop() {
		mServer.stop(0);
		mExecutor.shutdown();
	}

	/**
	 * For example http://127.0.0.1:40123, without a trailing slash (the app appends paths
	 * starting with "/").
	 */
	public String getBaseUrl() {
		InetSocketAddress address = mServer.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The user id given to the device at login, or null. */
	public String getUserId(String udid) {
		return mUserIdByDevice.get(udid);
	}

	/** The last push token sent for the device, or null. */
	public String getPushToken(String udid) {
		return mPushTokenByDevice.get(udid);
	}

	/** The last Facebook token sent for the user, or null. */
	public String getFacebookToken(String userId) {
		return mFacebookTokenByUser.get(userId);
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Matcher deviceUpdate = DEVICE_UPDATE.matcher(path);
		Matcher facebookUpdate = FACEBOOK_UPDATE.matcher(path);

		if ("POST".equals(method) && LOGIN.equals(path)) {
			String udid = readForm(exchange).get("Device[udid]");
			if (udid == null || udid.isEmpty()) {
				send(exchange, 400, "text/plain", "missing Device[udid]".getBytes("UTF-8"));
				return;
			}
			JSONObject profile = new JSONObject(readText(gameDataDocument())).getJSONObject("data").getJSONObject("profile");
			JSONObject data = new JSONObject();
			data.put("userId", userIdFor(udid));
			data.put("profile", profile.getString("name"));
			data.put("change_timestamp", profile.getString("change_timestamp"));
			sendData(exchange, data);

		} else if ("POST".equals(method) && deviceUpdate.matches()) {
			String pushToken = readForm(exchange).get("Device[push_token]");
			if (pushToken == null) {
				send(exchange, 400, "text/plain", "missing Device[push_token]".getBytes("UTF-8"));
				return;
			}
			mPushTokenByDevice.put(deviceUpdate.group(1), pushToken);
			sendData(exchange, new JSONObject());

		} else if ("POST".equals(method) && facebookUpdate.matches()) {
			String userId = facebookUpdate.group(1);
			String facebookToken = readForm(exchange).get("User[fb_token]");
			if (!mUserIdByDevice.containsValue(userId)) {
				send(exchange, 404, "text/plain", ("unknown user " + userId).getBytes("UTF-8"));
				return;
			}
			if (facebookToken == null || facebookToken.isEmpty()) {
				send(exchange, 400, "text/plain", "missing User[fb_token]".getBytes("UTF-8"));
				return;
			}
			mFacebookTokenByUser.put(userId, facebookToken);
			JSONObject data = new JSONObject();
			data.put("fbData", new JSONObject(readText(new File(mDataDir, "facebook_user.json"))));
			sendData(exchange, data);

		} else if ("GET".equals(method)) {
			File file = new File(mWwwDir, path).getCanonicalFile();
			if (!file.getPath().startsWith(mWwwDir.getPath() + File.separator) || !file.isFile()) {
				send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
				return;
			}
			String type = file.getName().endsWith(".json") ? "application/json" : file.getName().endsWith(".xml") ? "text/xml" : "application/octet-stream";
			send(exchange, 200, type, Files.readAllBytes(file.toPath()));

		} else {
			send(exchange, 404, "text/plain", ("not found: " + method + " " + path).getBytes("UTF-8"));
		}
	}

	private synchronized String userIdFor(String udid) {
		String userId = mUserIdByDevice.get(udid);
		if (userId == null) {
			userId = String.valueOf(mNextUserId++);
			mUserIdByDevice.put(udid, userId);
		}
		return userId;
	}

	/**
	 * The one game-data document under www/data/bitter-sam.
	 */
	private File gameDataDocument() throws IOException {
		File[] files = new File(mDataDir, GAME_DATA_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				if (GAME_DATA_FILE.matcher(file.getName()).matches()) {
					return file;
				}
			}
		}
		throw new IOException("no game-data document in " + new File(mDataDir, GAME_DATA_DIR));
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			form.put(name, value);
		}
		return form;
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}

	private static void sendData(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
		JSONObject root = new JSONObject();
		root.put("data", data);
		send(exchange, 200, "application/json", root.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Runs the server until the process is killed. Arguments: [data folder [port]].
	 */
	public static void main(String[] args) throws IOException {
		File dataDir = args.length > 0 ? new File(args[0]) : DEFAULT_DATA_DIR;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		GameServer server = start(dataDir, port);
		System.out.println(server.getBaseUrl());
	}
}
