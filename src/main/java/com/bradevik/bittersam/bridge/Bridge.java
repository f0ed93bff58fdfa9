/*
 * Connects the Android side to the native game sketch and fronts its audio. Game control goes out
 * through sendMessageToSketch from CinderDelegate as an integer code plus a string payload:
 * initWithPreloading sends one of the MAIN_ACTION codes, and startGame sends GAME_ACTION_PLAY with
 * a JSON body. The other public methods pass through to a music player and an effects player that
 * the constructor takes from Globals, and end releases both.
 */
package com.bradevik.bittersam.bridge;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import chronotext.android.cinder.CinderDelegate;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.data.json.JsonHelper;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.media.sound.FxPlayer;

import org.cocos2dx.lib.Cocos2dxMusic;

public class Bridge extends CinderDelegate {

	// Main events
    public static final int MAIN_ACTION_NO_PRELOAD = 1000;
    /**
     * initWithPreloading chooses between this code and MAIN_ACTION_NO_PRELOAD above.
     */
    public static final int MAIN_ACTION_PRELOAD = 1001;
    public static final int MAIN_EVENT_READY = 1002;
    
    // Game Actions
    public static final int GAME_ACTION_PAUSE = 0;
    public static final int GAME_ACTION_RESUME = 1;
    /**
     * startGame sends this code, with the JSON built by JsonHelper as the payload.
     */
    public static final int GAME_ACTION_PLAY = 2;
    public static final int GAME_ACTION_EXIT = 3;
    public static final int GAME_ACTION_LEVEL_RESTART = 4;
    public static final int GAME_ACTION_LEVEL_SKIP = 5;
    public static final int GAME_ACTION_LEVEL_SKIP_DO = 6;
    public static final int GAME_ACTION_LEVEL_FAILED = 7;
    public static final int GAME_ACTION_LEVEL_FAILED_DO = 8;
    
    public static final int GAME_EVENT_EXIT = 50;
    public static final int GAME_EVENT_LEVEL_COMPLETE = 51;
    public static final int GAME_EVENT_GAME_START = 52;
    public static final int GAME_EVENT_GAME_OVER = 53;
    public static final int GAME_EVENT_LEVEL_INFO = 54;
    public static final int GAME_EVENT_BACK = 56;
    public static final int GAME_EVENT_SETTINGS = 57;
    public static final int GAME_EVENT_SKIP_REQUEST = 58;
    public static final int GAME_EVENT_SLEEP_MONITOR_START = 100;
    public static final int GAME_EVENT_SLEEP_MONITOR_STOP = 101;
    
    /**
     * Values for the startReason in the start-game JSON and in GameMessage; startGame always
     * passes START_REASON_UNDEFINED.
     */
    public static final int START_REASON_UNDEFINED = 0;
    public static final int START_REASON_AFTER_FAILURE = 1;
    public static final int START_REASON_UI_RESTART = 2; /* pause menu restart */
    public static final int START_REASON_UI_SKIP = 3; /* pause menu skip */
    
    /**
     * Values for GameMessage.failureReason.
     */
    public static final int FAILURE_REASON_ROPE = 0;
    public static final int FAILURE_REASON_OBSTACLE = 1;
    public static final int FAILURE_REASON_CRUSH = 2;
    public static final int FAILURE_REASON_STUCK = 3;
    
    /**
     * Both players come from the activity's Globals rather than being created here, so every call
     * below, including end(), acts on those instances.
     */
    private Cocos2dxMusic musicPlayer;
    private FxPlayer soundPlayer;

    static {
        // Runs once when the class is loaded, so the native library is in place before any Bridge
        // is constructed.
        System.loadLibrary("BitterSam1");
    }
    
    public Bridge(Activity activity, Handler handler) {
        super(activity, handler);
        musicPlayer = Globals.from(activity).getMusicPlayer();
        soundPlayer = Globals.from(activity).getSoundPlayer();
    }
    
    /**
     * Any exception from building the JSON or from sending it is logged at debug level and
     * swallowed, so the caller gets no sign that the game did not start.
     */
    public void startGame(int worldId, int levelId, boolean musicEnabled, boolean soundsEnabled) {
    	try {
    		String json = JsonHelper.getStartGameJson(worldId, levelId, musicEnabled, soundsEnabled, Bridge.START_REASON_UNDEFINED);
    		sendMessageToSketch(Bridge.GAME_ACTION_PLAY, json);
		} catch (Exception e) {
			L.d(Bridge.class, "error sending startGame message", e);
		}
    }
    
    /**
     * The resource list is sent with either code; only the message code tells the sketch whether
     * to preload it.
     */
    public void initWithPreloading(boolean shouldPreload, String levelResourcesList) {
    	if (shouldPreload) {
    		sendMessageToSketch(Bridge.MAIN_ACTION_PRELOAD, levelResourcesList);
    	} else {
    		sendMessageToSketch(Bridge.MAIN_ACTION_NO_PRELOAD, levelResourcesList);
    	}
    }
    	
	/* return true if gameview is visible */
	public boolean isGameViewVisible() {
		// INVISIBLE and GONE both count as not visible.
		return getView().getVisibility() == View.VISIBLE;
	}
	
	
	//===========================================================================================
	//----------------------------------------Music: start-------------------------------------
	//===========================================================================================
	
	public void playBackgroundMusic(String path, boolean isLooping) {
		// The music methods below have no checks of their own and forward directly to the
		// Cocos2dxMusic instance.
		musicPlayer.playBackgroundMusic(path, isLooping);
	}
	
	public void stopBackgroundMusic() {
		musicPlayer.stopBackgroundMusic();
	}
	
	public void pauseBackgroundMusic()
	{
		musicPlayer.pauseBackgroundMusic();
	}
	
	public void resumeBackgroundMusic()
	{
		musicPlayer.resumeBackgroundMusic();
	}

	public void rewindBackgroundMusic()
	{
		musicPlayer.rewindBackgroundMusic();
	}
	

	public boolean isBackgroundMusicPlaying()
	{
	    return musicPlayer.isBackgroundMusicPlaying();
	}

	public float getBackgroundMusicVolume()
	{
	    return musicPlayer.getBackgroundVolume();
	}
	
	public void setBackgroundMusicVolume(float volume)
	{
		musicPlayer.setBackgroundVolume(volume);
	}
	
	//===========================================================================================
	//--------------------------------------------Music: end-----------------------------------
	//===========================================================================================
	
	//===========================================================================================
	//--------------------------------------------Effects: start-------------------------------
	//===========================================================================================


	public void preloadEffect(String path) {
		// The effect methods below forward directly to the FxPlayer instance.
		soundPlayer.preloadEffect(path);
	}

	/**
	 * @param	path	The path of the effect file
	 */
	public void unloadEffect(String path) {
		// intentionally empty
	}

	/**
	 * @param soundPath The path of the effect file
	 * @param isLooping Whether to loop the effect playing
	 * @return the Sound ID for using in other playEffect or stopEffect.
	 */
	public int playEffect(String soundPath, boolean isLooping) {
		// The returned id is the handle that stopEffect, pauseEffect and resumeEffect take.
		return soundPlayer.playEffect(soundPath, isLooping);
	}

	public void stopEffect(int soundId) {
		soundPlayer.stopEffect(soundId);
	}

	public void pauseEffect(int soundId) {
		soundPlayer.pauseEffect(soundId);

	}

	public void resumeEffect(int soundId) {
		soundPlayer.resumeEffect(soundId);
	}

	/**
	 * pause all playing sound effect
	 */
	public void pauseAllEffects() {
		soundPlayer.pauseAllEffects();
	}

	/**
	 * resume all playing sound effect
	 */
	public void resumeAllEffects() {
		soundPlayer.resumeAllEffects();
	}

	/**
	 * stop all playing sound effects
	 */
	public void stopAllEffects() {
		soundPlayer.stopAllEffects();

	}

	public float getEffectsVolume() {
		return soundPlayer.getEffectsVolume();
	}

	public void setEffectsVolume(float volume) {
		soundPlayer.setEffectsVolume(volume);
	}

	//===========================================================================================
	//--------------------------------------------Effects: end-------------------------------
	//===========================================================================================


	// releases the music and sound players
	public void end() {
		// The music player is ended and the effects player reset, each on the instance taken from
		// Globals.
		musicPlayer.end();
		soundPlayer.reset();
	}


}
