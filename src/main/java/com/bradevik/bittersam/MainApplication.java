package com.bradevik.bittersam;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradevik.bittersam.log.L;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application class named in the manifest. It keeps the application context for code that
 * has no Context of its own.
 */
public class MainApplication extends Application {

	public static final String PACKAGE_NAME = "com.bradevik.bittersam";

	private static Context sContext = null;
	private static Handler sMainHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		sMainHandler = new Handler(Looper.getMainLooper());
	}

	public static Context getContext() {
		return sContext;
	}

	public static void runOnMainThread(Runnable runnable) {
		sMainHandler.post(runnable);
	}

	/**
	 * The engine's level resource list: the folder the downloaded level files are copied into
	 * (see GameAssetManager.syncDownloadedSlices) and the level files found there. Levels not
	 * listed are read from the engine's own bundled resources.
	 */
	public static JSONObject getEngineInitParams() {
		JSONObject params = new JSONObject();
		try {
			File levelDir = sContext.getFilesDir();
			JSONArray levels = new JSONArray();
			String[] names = levelDir.list();
			if (names != null) {
				for (String name : names) {
					if (name.startsWith("World") && name.endsWith(".xml")) {
						levels.put(name);
					}
				}
			}
			params.put("levelDir", levelDir.getAbsolutePath());
			params.put("levels", levels);
		} catch (JSONException e) {
			L.w(MainApplication.class, "error building engine init params", e);
		}
		return params;
	}
}
