/*
 * Works out which level files need downloading and tracks them as one batch. getMissingFileURLs
 * joins the server's section and slice lists, checks each level against the local database and
 * starts one request per stale level. updateBatchItem takes each request result and reports
 * through BatchDownloadResult once none remain pending. A 35 s timer or any failure ends the batch
 * early with a false result. All batch state is static and guarded by one lock, so only one batch
 * is tracked at a time, and syncDownloadedSlices copies the named files from the cache directory
 * to the files directory.
 */
package com.bradevik.bittersam.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.data.Slice;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.data.operation.DownloadSliceOperation;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.ui.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAssetManager {

	public interface BatchDownloadResult {
		public void onBatchComplete(boolean batchCompletedSuccessfully, ArrayList<Request> fetchRequests);
	}

	/**
	 * Pending requests keyed by save filename; each success removes its entry, and an empty map
	 * means the batch is done.
	 */
	private static HashMap<String, Request> mBatchDownloadMap = new HashMap<String, Request>();

	private static final String lock = "lock";
	private static final long BATCH_DOWNLOAD_LIMIT_MS = 35000;

	private static BatchDownloadResult mBatchDownloadCallback = null;
	/**
	 * Reused across batches and cleared at each start and on reset, so a list handed to
	 * onBatchComplete is emptied by the next batch or reset.
	 */
	private static ArrayList<Request> mFetchRequests = new ArrayList<Request>();
	/**
	 * True from batch start until success or reset; it decides whether a reset still reports a
	 * false result.
	 */
	private static boolean mBatchDownloadInProgress = false;
	private static Handler mHandler = null;
	private static int mBatchNumber = 0;

	public static void getMissingFileURLs(MainActivity activity,
			JSONObject dataJSON, Handler handler, BatchDownloadResult callback)
			throws Exception {
		// The callback and handler replace those of any earlier batch, because all batch state is
		// shared statically.
		mFetchRequests.clear();
		mBatchDownloadCallback = callback;
		mHandler = handler;

		JSONArray sectionData = dataJSON.getJSONObject("data")
				.getJSONObject("data").getJSONObject("play")
				.getJSONObject("sections").getJSONArray("data");
		JSONArray sliceData = dataJSON.getJSONObject("data")
				.getJSONObject("data").getJSONObject("play")
				.getJSONArray("slices");

		// A count other than 100 in either list only shows a toast in debug mode; processing goes
		// on with whatever was received.
		if (sectionData.length() != 100 || sliceData.length() != 100) {
			if (Configs.isDebugMode()) {
				Toast.makeText(
						activity,
						"slice/section count inconsistent! sections:"
								+ sectionData.length() + " slices: "
								+ sliceData.length(), Toast.LENGTH_LONG)
						.show();
			}
		}

		// map the "file" item from slices portion to its corresponding section
		// item
		Map<String, JSONObject> sectionMap = new HashMap<String, JSONObject>();
		// Sections are keyed by slice_ref_name, and a repeated name keeps the last section.
		for (int i = 0; i < sectionData.length(); ++i) {
			JSONObject section = sectionData.getJSONObject(i);
			sectionMap.put(section.getString("slice_ref_name"), section);
		}
		for (int i = 0; i < sliceData.length(); ++i) {
			JSONObject slice = sliceData.getJSONObject(i);
			String key = slice.getString("name");
			// Every slice must name a known section; otherwise the whole call fails before any
			// request is built.
			if (TextUtils.isEmpty(key) || !sectionMap.containsKey(key)) {
				throw new JSONException("error matching section item for slice key: " + key);
			}
			JSONObject section = sectionMap.get(key);
			section.put("file", slice.getJSONObject("file"));
		}

		DatabaseHelper helper = activity.getHelper();

		// A section that got no file object makes getJSONObject throw below. World and level are
		// read as strings and parsed, so a non-numeric value throws NumberFormatException.
		for (Map.Entry<String, JSONObject> kvp : sectionMap.entrySet()) {
			int worldNumber = Integer.parseInt(kvp.getValue().getString("world"));
			int levelNumber = Integer.parseInt(kvp.getValue().getString("level"));
			Slice sliceFromDB = helper.getSliceByWorldNumberAndLevelNumber(worldNumber, levelNumber);
			if (sliceFromDB == null) {
				throw new JSONException("could not find DB entry for worldNumber: " + worldNumber + " levelNumber: " + levelNumber);
			}
			JSONObject jsonSlice = kvp.getValue().getJSONObject("file");
			if (!sliceIsUpToDate(sliceFromDB, kvp.getKey(), jsonSlice, worldNumber, levelNumber)) {

				// The save filename comes from world and level; for example, world 2 level 5 gives
				// World2Level5.xml. It is also the key later used to match completions.
				final Request request = BitterSamRequestFactory.downloadSlice(
						jsonSlice.getString("url"), worldNumber, levelNumber,
						getLevelFilename(worldNumber, levelNumber),
						kvp.getKey(),
						jsonSlice.getString("updated_timestamp"));
				mFetchRequests.add(request);
			}
		}

		System.gc();

		synchronized (GameAssetManager.lock)
		{
			// The 35 s timeout is posted before requests start. If the batch has already finished,
			// the in-progress flag is false and no second callback fires; if a newer batch has
			// started since, this timeout leaves it alone.
			if (mFetchRequests.size() > 0) {
				mBatchDownloadInProgress = true;
				final int batchNumber = ++mBatchNumber;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (batchNumber == mBatchNumber) {
							resetBatchDownload();
						}
					}
				}, GameAssetManager.BATCH_DOWNLOAD_LIMIT_MS); // time limit
																// for batch
																// download
				mBatchDownloadMap.clear();
				L.d(GameAssetManager.class, "going to download "
						+ mFetchRequests.size() + " levels");
				// Each request goes into the map while the lock is held, so updateBatchItem, which
				// takes the same lock, cannot handle a completion from another thread until all
				// requests are registered.
				for (final Request request : mFetchRequests) {
					activity.executeRequest(request);
					mBatchDownloadMap
							.put(request
									.getString(DownloadSliceOperation.PARAM_SAVE_FILENAME),
									request);
				}
			} else {
				L.d(GameAssetManager.class, "nothing to update");
				// With nothing stale, the callback fires at once with an empty list, and no timer
				// is posted.
				if (callback != null) {
					callback.onBatchComplete(true, mFetchRequests);
				}
			}
		}

	}

	/**
	 * A level is up to date only if its name, timestamp string, world and level all equal the
	 * database row; any difference, such as a changed updated_timestamp, schedules a download.
	 */
	private static boolean sliceIsUpToDate(Slice dbSlice, String jsonSliceName, JSONObject jsonSlice, int jsonWorldNumber, int jsonLevelNumber) throws JSONException {
		boolean result = true;
		if (!dbSlice.getSliceName().equals(jsonSliceName)
				|| !jsonSlice.getString("updated_timestamp").equals(
				dbSlice.getTimestamp())
				|| dbSlice.getWorldNumber() != jsonWorldNumber
				|| dbSlice.getLevelNumber() != jsonLevelNumber) {
			result = false;
		}
		return result;
	}

	/**
	 * A failure resets the batch first, which empties the map, so the lookup below finds nothing.
	 * A key not in the map, such as one arriving after a reset or timeout, is ignored.
	 */
	public static void updateBatchItem(Request request, boolean success) {
		if (!success) {
			resetBatchDownload();
		}
		synchronized (GameAssetManager.lock) {
			String key = request
					.getString(DownloadSliceOperation.PARAM_SAVE_FILENAME);
			if (mBatchDownloadMap.containsKey(key)) {
				mBatchDownloadMap.remove(key);
				L.d(GameAssetManager.class, "removed request: " + key + ", "
						+ mBatchDownloadMap.size() + " items remain out of "
						+ mFetchRequests.size());
				// Clearing the flag after a successful report means a later timer finds nothing in
				// progress and sends no false result; the callback stays set.
				if (mBatchDownloadMap.size() == 0 && mBatchDownloadCallback != null) {
					mBatchDownloadCallback.onBatchComplete(true, mFetchRequests);
					mBatchDownloadInProgress = false;
				}
			}
		}
	}

	private static void resetBatchDownload() {
		synchronized (GameAssetManager.lock) {
			// A null callback means the batch was already reset, so repeated failures or a late
			// timer do nothing.
			if (mBatchDownloadCallback != null) {
				mBatchDownloadMap.clear();
				//don't call if batch already completed
				if (mBatchDownloadInProgress) {
					mBatchDownloadCallback.onBatchComplete(false, mFetchRequests);
				}
				mBatchDownloadInProgress = false;
				mBatchDownloadCallback = null;
				mFetchRequests.clear();
			}
		}
	}

	/**
	 * Copies each request's file, keeping its name, from the cache directory to the files
	 * directory. A request without a filename stops the loop with an exception and leaves earlier
	 * copies in place.
	 */
	public static void syncDownloadedSlices(Context context,
			ArrayList<Request> fetchRequests) throws Exception {
		for (Request request : fetchRequests) {
			String filename = request
					.getString(DownloadSliceOperation.PARAM_SAVE_FILENAME);
			if (TextUtils.isEmpty(filename)) {
				throw new IllegalArgumentException(
						"missing request filename. request: " + request.toString());
			}

			File src = new File(context.getCacheDir(), filename);
			File dst = new File(context.getFilesDir(), filename);

			FileUtils.copy(src, dst);

		}
	}

	public static String getLevelFilename(int worldNumber, int levelNumber) {
		return getLevelFilename(String.valueOf(worldNumber), String.valueOf(levelNumber));
	}

	/**
	 * Both overloads build names such as World3Level12.xml.
	 */
	public static String getLevelFilename(String worldNumber, String levelNumber) {
		return "World" + worldNumber + "Level" + levelNumber + ".xml";
	}
}
