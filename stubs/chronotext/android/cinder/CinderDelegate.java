package chronotext.android.cinder;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native game engine's Java side (a Cinder sketch in libBitterSam1), which is
 * not rebuilt here. No game is drawn or played. The engine's view is a GLSurfaceView without a
 * renderer. Messages sent to the sketch get the answers the engine would give:
 * 1000 / 1001 (init) -> 1002 (ready); 2 (play, {"worldId","levelId",...}) -> 52 (game start) for
 * that level with startReason 0; 6 (skip) -> 52 for the next level with startReason 3;
 * 8 (restart after failure) -> 52 for the same level with startReason 1; all others are taken
 * without an answer. The engine's own events (those a player causes) come in through
 * receiveMessageFromSketch, the way the native side would call it, on the instance that
 * getCurrent() gives, as the native side holds it. Every answer and event reaches the handler as
 * a Message whose what is the code and obj the JSON text. The codes the app sent are kept, oldest
 * first, in getSentMessages().
 */
public class CinderDelegate {

	private static final String TAG = "CinderDelegate";

	private static final int ACTION_NO_PRELOAD = 1000;
	private static final int ACTION_PRELOAD = 1001;
	private static final int EVENT_READY = 1002;
	private static final int ACTION_PLAY = 2;
	private static final int ACTION_LEVEL_SKIP_DO = 6;
	private static final int ACTION_LEVEL_FAILED_DO = 8;
	private static final int EVENT_GAME_START = 52;

	private static final int START_REASON_UNDEFINED = 0;
	private static final int START_REASON_AFTER_FAILURE = 1;
	private static final int START_REASON_UI_SKIP = 3;

	private static final int LEVELS_PER_WORLD = 20;

	private static volatile CinderDelegate sCurrent = null;

	private final Handler mHandler;
	private final GLSurfaceView mView;

	/* the 1-based world and level being played, -1 before the first play */
	private int mWorldId = -1;
	private int mLevelId = -1;

	private final List<Integer> mSent = new ArrayList<Integer>();

	public CinderDelegate(Activity activity, Handler handler) {
		mHandler = handler;
		mView = new EngineView(activity);
		sCurrent = this;
	}

	/**
	 * The instance the native side talks to: the one built last and not yet destroyed.
	 */
	public static CinderDelegate getCurrent() {
		return sCurrent;
	}

	public List<Integer> getSentMessages() {
		return mSent;
	}

	public GLSurfaceView getView() {
		return mView;
	}

	public void showView() {
		mView.setVisibility(View.VISIBLE);
	}

	public void hideView() {
		mView.setVisibility(View.INVISIBLE);
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (sCurrent == this) {
			sCurrent = null;
		}
	}

	/**
	 * A message from the app to the engine.
	 */
	public void sendMessageToSketch(int what, String body) {
		Log.d(TAG, "to sketch: " + what + " " + body);
		mSent.add(what);
		switch (what) {
			case ACTION_NO_PRELOAD:
			case ACTION_PRELOAD:
				receiveMessageFromSketch(EVENT_READY, null);
				break;
			case ACTION_PLAY:
				try {
					final JSONObject json = new JSONObject(body);
					startLevel(json.getInt("worldId"), json.getInt("levelId"), START_REASON_UNDEFINED);
				} catch (JSONException e) {
					Log.w(TAG, "bad play message: " + body, e);
				}
				break;
			case ACTION_LEVEL_SKIP_DO:
				if (mLevelId < LEVELS_PER_WORLD) {
					startLevel(mWorldId, mLevelId + 1, START_REASON_UI_SKIP);
				} else {
					startLevel(mWorldId + 1, 1, START_REASON_UI_SKIP);
				}
				break;
			case ACTION_LEVEL_FAILED_DO:
				startLevel(mWorldId, mLevelId, START_REASON_AFTER_FAILURE);
				break;
			default:
				break;
		}
	}

	/**
	 * A message from the engine to the app, as the native side sends it: reaches the handler as
	 * a Message with what = code and obj = body (JSON text, or null).
	 */
	public void receiveMessageFromSketch(int what, String body) {
		Log.d(TAG, "from sketch: " + what + " " + body);
		mHandler.sendMessage(mHandler.obtainMessage(what, body));
	}

	private void startLevel(int worldId, int levelId, int startReason) {
		if (worldId < 0 || levelId < 0) {
			Log.w(TAG, "no level is being played");
			return;
		}
		mWorldId = worldId;
		mLevelId = levelId;
		try {
			final JSONObject json = new JSONObject();
			json.put("worldId", worldId);
			json.put("levelId", levelId);
			json.put("startReason", startReason);
			receiveMessageFromSketch(EVENT_GAME_START, json.toString());
		} catch (JSONException e) {
			Log.w(TAG, "game start message failed", e);
		}
	}

	/**
	 * The engine's view with no GL renderer behind it: the render mode is only kept, and the
	 * surface callbacks, which would reach the missing render thread, do nothing.
	 */
	private static class EngineView extends GLSurfaceView {

		private int mRenderMode = RENDERMODE_CONTINUOUSLY;

		EngineView(Context context) {
			super(context);
		}

		@Override
		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
		}

		@Override
		public int getRenderMode() {
			return mRenderMode;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}
	}
}
