package com.bradevik.bittersam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bradevik.bittersam.ui.activity.MainActivity;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the host's part for tests and the start command: the game-server stand-in on loopback
 * with the settings pointing at it, the app's started services run for each started intent, and
 * the main looper driven in virtual time.
 */
public final class AppHost {

	private static GameServer sServer = null;

	private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();

	public static GameServer server() throws Exception {
		if (sServer == null) {
			sServer = GameServer.start();
			System.setProperty("bittersam.server.root", sServer.getBaseUrl());
			System.setProperty("bittersam.gamedata.root", sServer.getBaseUrl());
		}
		return sServer;
	}

	/** Classes that keep process-wide state: the app's singletons and the stand-ins' sessions. */
	private static final String[] PROCESS_STATE = {
			"com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestManager",
			"com.bradevik.bittersam.Globals", "com.bradevik.bittersam.PersistentData",
			"com.bradevik.bittersam.ad.AdsManager", "com.bradevik.bittersam.popup.PopUpManager",
			"com.bradevik.bittersam.util.GameAssetManager", "com.bradevik.bittersam.ui.activity.MainActivity",
			"com.j256.ormlite.android.apptools.OpenHelperManager", "chronotext.android.cinder.CinderDelegate",
			"com.facebook.Session", "com.google.android.gms.gcm.GoogleCloudMessaging",
			"com.google.analytics.tracking.android.EasyTracker", "com.chartboost.sdk.Chartboost",
			"com.jirbo.adcolony.AdColony" };

	/**
	 * Robolectric keeps static state from one test to the next in the same JVM; this clears it,
	 * as a new process of the app would start without it.
	 */
	public static void newProcess() throws Exception {
		for (String name : PROCESS_STATE) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) || f.getName().equals("logger")) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				if (Modifier.isFinal(mod)) {
					if (value instanceof Collection) {
						((Collection<?>) value).clear();
					} else if (value instanceof Map) {
						((Map<?, ?>) value).clear();
					}
				} else if (f.getType() == boolean.class) {
					f.setBoolean(null, false);
				} else if (f.getType() == int.class || f.getType() == long.class) {
					f.set(null, f.getType() == int.class ? (Object) 0 : (Object) 0L);
				} else if (!f.getType().isPrimitive()) {
					f.set(null, value instanceof Collection || value instanceof Map ? value : null);
					if (value instanceof Collection) {
						((Collection<?>) value).clear();
					} else if (value instanceof Map) {
						((Map<?, ?>) value).clear();
					}
				}
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts MainActivity as the launcher does. */
	public ActivityController<MainActivity> launch(Intent intent) throws Exception {
		server();
		newProcess();
		Intent launcher = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
		controller.setup();
		settle();
		return controller;
	}

	/**
	 * Runs every service start the app asked for, the request threads, and the main looper's due
	 * tasks, until all are quiet. Virtual time does not move: an animation that re-posts itself
	 * each frame goes on with advance().
	 */
	@SuppressWarnings("unchecked")
	public void settle() throws Exception {
		for (int quiet = 0; quiet < 3;) {
			Intent started = shadowOf(app()).getNextStartedService();
			if (started != null) {
				// bindService intents are listed too; only the app's own services are started
				if (started.getComponent() != null && started.getComponent().getPackageName().equals(app().getPackageName())) {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					ServiceController<? extends Service> service = Robolectric.buildService(cls, started).create();
					service.startCommand(0, mServices.size() + 1);
					mServices.add(service);
				}
				quiet = 0;
				continue;
			}
			runDueTasks();
			if (requestsRunning()) {
				quiet = 0;
				Thread.sleep(5);
			} else {
				quiet++;
			}
		}
	}

	private static void runDueTasks() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	private boolean requestsRunning() throws Exception {
		for (ServiceController<? extends Service> service : mServices) {
			Field pending = findField(service.get().getClass(), "mPendingCount");
			if (pending != null && pending.getInt(service.get()) > 0) {
				return true;
			}
		}
		return false;
	}

	private static Field findField(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		return null;
	}

	/** Lets ms of virtual time pass, in steps, running what the app starts on the way. */
	public void advance(long ms) throws Exception {
		for (long done = 0; done < ms; done += 5) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(5, ms - done)));
			runDueTasks();
			if (done % 50 == 0) {
				settle();
			}
		}
		settle();
	}

	/** Lets the splash close and declines the login prompt if it shows, leaving the main menu. */
	public void toMenus(Activity activity) throws Exception {
		advance(6000);
		View noThanks = activity.findViewById(R.id.overlay_facebook_login_no_thanks);
		if (noThanks != null) {
			noThanks.performClick();
			settle();
		}
	}

	/** The topmost of the screen's layers (android.R.id.content's children) of that class, or null. */
	public static <T extends View> T layer(Activity activity, Class<T> cls) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			if (cls.isInstance(root.getChildAt(i))) {
				return cls.cast(root.getChildAt(i));
			}
		}
		return null;
	}

	/** Whether the view's visible rectangle on screen is its whole size: no part of it is clipped. */
	public static boolean wholeOnScreen(View view) {
		Rect visible = new Rect();
		return view.isShown() && view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth()
				&& visible.height() == view.getHeight();
	}

	/** Advances virtual time until the condition holds, at most maxMs. */
	public boolean waitFor(Callable<Boolean> condition, long maxMs) throws Exception {
		for (long done = 0; done <= maxMs; done += 50) {
			if (condition.call()) {
				return true;
			}
			advance(50);
		}
		return condition.call();
	}
}
