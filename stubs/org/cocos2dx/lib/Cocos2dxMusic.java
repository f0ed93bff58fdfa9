package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.bradevik.bittersam.PersistentData;

/**
 * Stand-in for the engine's background music player (cocos2d-x's Cocos2dxMusic with the game's
 * title music added), which can't be had here: a small replacement over one MediaPlayer playing
 * asset files. No track ships with this build, so a missing asset is logged and nothing plays.
 * The title track runs on the same player; it is started only when music is on in
 * PersistentData.
 */
public class Cocos2dxMusic {

	private static final String TAG = "Cocos2dxMusic";
	private static final String TITLE_TRACK = "music/title.ogg";

	private final Context mContext;
	private MediaPlayer mPlayer = null;
	private String mCurrentPath = null;
	private boolean mPaused = false;
	private float mVolume = 1f;

	public Cocos2dxMusic(Context context) {
		mContext = context;
	}

	/**
	 * Plays the asset at path from its start, replacing whatever was playing.
	 */
	public void playBackgroundMusic(String path, boolean isLoop) {
		stopBackgroundMusic();

		final MediaPlayer player = new MediaPlayer();
		try {
			final AssetFileDescriptor afd = mContext.getAssets().openFd(path);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setLooping(isLoop);
			player.setVolume(mVolume, mVolume);
			player.prepare();
			player.start();
			mPlayer = player;
			mCurrentPath = path;
		} catch (Exception e) {
			Log.w(TAG, "cannot play music asset " + path + ": " + e);
			player.release();
		}
	}

	public void stopBackgroundMusic() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		mCurrentPath = null;
		mPaused = false;
	}

	public void pauseBackgroundMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}

	public void resumeBackgroundMusic() {
		if (mPlayer != null && mPaused) {
			mPlayer.start();
			mPaused = false;
		}
	}

	public void rewindBackgroundMusic() {
		if (mPlayer != null) {
			mPlayer.seekTo(0);
			mPlayer.start();
			mPaused = false;
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public float getBackgroundVolume() {
		return mVolume;
	}

	public void setBackgroundVolume(float volume) {
		mVolume = volume;
		if (mPlayer != null) {
			mPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Starts the title track, looping, when music is on and the title is not already playing.
	 */
	public void toggleTitlePlayback() {
		if (PersistentData.from(mContext).isMusicOn()
				&& !(TITLE_TRACK.equals(mCurrentPath) && isBackgroundMusicPlaying())) {
			playBackgroundMusic(TITLE_TRACK, true);
		}
	}

	/**
	 * Stops the title track; other music is left playing.
	 */
	public void stopTitlePlayback() {
		if (TITLE_TRACK.equals(mCurrentPath)) {
			stopBackgroundMusic();
		}
	}

	public void end() {
		stopBackgroundMusic();
	}
}
