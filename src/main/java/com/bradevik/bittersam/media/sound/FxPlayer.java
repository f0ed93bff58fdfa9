/*
 * Plays the game's short sound effects through one Android SoundPool. The constructor fills the
 * lists of game and UI asset names, builds the pool, registers itself as the load listener and
 * starts loading every effect, counting one pending load per asset. onLoadComplete counts loads
 * down, and proceedWhenReady polls on a Handler until the count reaches zero or a time limit
 * passes, then notifies an IFxPlayerEvents listener. Playback looks up the loaded sound ID by path
 * and records each returned stream ID under that path, so that the volume, resume and stop methods
 * can walk every recorded stream. Methods that touch the shared maps lock on the instance.
 */
package com.bradevik.bittersam.media.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.log.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FxPlayer implements SoundPool.OnLoadCompleteListener{
	// ===========================================================
	// Constants
	// ===========================================================

	private static final long READY_CHECK_INTERVAL_MS = 10;
	/**
	 * Readiness is polled every 10 ms, and waiting ends after 200 ms from the start of preloading
	 * even if some loads never reported back.
	 */
	private static final long MAX_PRELOADING_TIME_MS = 200;
	
	private static final float DEFAULT_VOLUME = 0.5f;
	private static final String SUFFIX_OGG = ".ogg";
	private static final String SUFFIX_WAV = ".wav";
	private static final float SOUND_RATE = 1.0f;
	private static final int SOUND_PRIORITY = 1;
	private static final int SOUND_QUALITY = 5;
	/**
	 * Passed to the SoundPool as its maximum number of streams playing at once.
	 */
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 4;
	private static final int INVALID_SOUND_ID = -1;
	private static final int INVALID_STREAM_ID = -1;
	
	public interface GameSounds {
		public static final String GAMESOUND_SOUND_PIG_WALL_HIT2 = "pig-wall-hit2.ogg";   
		public static final String GAMESOUND_SOUND_PIG_WALL_HIT3 = "pig-wall-hit3.ogg";   
		public static final String GAMESOUND_SOUND_ROPE_CREAK1 = "rope-creak1.ogg"; 
		public static final String GAMESOUND_SOUND_ROPE_SNAP_FAIL = "rope-snap-fall.ogg";
		public static final String GAMESOUND_SOUND_ANVIL = "anvil.ogg";
		public static final String GAMESOUND_SOUND_BLUE_ROPE = "blue-rope.ogg";
 		public static final String GAMESOUND_SOUND_DEAD_SAM = "dead-sam.ogg";
		public static final String GAMESOUND_SOUND_DIAMOND_PICKUP = "diamond-pickup.ogg";
		public static final String GAMESOUND_SOUND_FORCE_FIELD = "force-field.ogg";
		public static final String GAMESOUND_SOUND_FORCEFIELD_BOUNCE1 = "forcefield-bounce1.ogg";
		public static final String GAMESOUND_SOUND_PICKUP = "pickup.ogg"; 
		public static final String GAMESOUND_SOUND_PIG_EXPLODE = "pig-explode.ogg";
		public static final String GAMESOUND_SOUND_PIG_PICKUP = "pig-pickup.ogg";
		public static final String GAMESOUND_SOUND_PIG_RAMPAGE = "pig-rampage.ogg";
		public static final String GAMESOUND_SOUND_RED_PIG_WALL_HIT1 = "red-pig-wall-hit1.ogg";
		public static final String GAMESOUND_SOUND_SAM_SPIKES = "sam-spikes.ogg";
		public static final String GAMESOUND_SOUND_SAM_SQUASH = "sam-squash.ogg";
	}
	
	public interface UiSounds {
		public static final String UI_SOUND_MENU_CLICK = "menu-click.ogg";
		public static final String UI_SOUND_MENU_CLICK2 = "menu-click2.ogg";		
		public static final String UI_SOUND_SCORE_RISE = "score-rising-loop.ogg";
		public static final String UI_SOUND_SCORE_CRYSTAL = "level-complete-crystals-sound.ogg"; 
		public static final String UI_SOUND_LEVEL_COMPLETE = "level_complete.ogg"; 
	}

	// ===========================================================
	// Fields
	// ===========================================================
	private Context mContext = null;

	private SoundPool mSoundPool;
	private float mVolume = DEFAULT_VOLUME;
	/**
	 * Stream of the looping score-rise sound, kept so stopScoreRiseLoop can stop it; -1 while none
	 * has been started.
	 */
	private int mScoreRiseStreamId = INVALID_STREAM_ID;
	private IFxPlayerEvents mListener = null; 

    private Handler mHandler = null;

    private long mPreloadStart;
	
	/**
	 * Maps an asset path to the sound ID returned by SoundPool.load; a failed load is stored as
	 * -1.
	 */
	private final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
	/**
	 * Every stream ID returned by play, grouped by path, which is what setEffectsVolume,
	 * resumeAllEffects and stopAllEffects iterate.
	 */
	private final HashMap<String, ArrayList<Integer>> mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
	private List<String> mGameSoundPathList;
	private List<String> mUiSoundPathList;
	
	/**
	 * Loads still expected: set to 22 (17 game plus 5 UI sounds) by preload and decremented by
	 * each onLoadComplete.
	 */
	private int mLoadingChecklistCount;

	// ===========================================================
	// Methods
	// ===========================================================
	/**
	 * Default constructor
	 * 
	 * call this from the main activity.<br>
	 * All the asset paths should not start with "assets/", so instead of giving path like "assets/sfx/shoot.ogg", use path like "sfx/shoot.ogg"
	 * 
	 */
	public FxPlayer(final Context pContext) {
		this.mContext = pContext;
        // Created on the thread that runs the constructor, so the ready-check polling runs on that
        // thread's looper.
        this.mHandler = new Handler();
		
        initPaths();
        initPool();
	}



	private void initPaths() {
		mGameSoundPathList = new ArrayList<String>(17);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PIG_WALL_HIT2);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PIG_WALL_HIT3);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_ROPE_CREAK1);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_ROPE_SNAP_FAIL);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_ANVIL);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_BLUE_ROPE);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_DEAD_SAM);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_DIAMOND_PICKUP);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_FORCE_FIELD);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_FORCEFIELD_BOUNCE1);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PICKUP);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PIG_EXPLODE);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PIG_PICKUP);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_PIG_RAMPAGE);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_RED_PIG_WALL_HIT1);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_SAM_SPIKES);
		mGameSoundPathList.add(GameSounds.GAMESOUND_SOUND_SAM_SQUASH);
		
		mUiSoundPathList = new ArrayList<String>(5);
		mUiSoundPathList.add(UiSounds.UI_SOUND_MENU_CLICK);
		mUiSoundPathList.add(UiSounds.UI_SOUND_MENU_CLICK2);
		mUiSoundPathList.add(UiSounds.UI_SOUND_SCORE_RISE);
		mUiSoundPathList.add(UiSounds.UI_SOUND_SCORE_CRYSTAL);
		mUiSoundPathList.add(UiSounds.UI_SOUND_LEVEL_COMPLETE);
	}
	
	private void preload() {
		synchronized(this) {
			// The count is set before any load starts, so a load that completes early is
			// subtracted from the full total.
			mLoadingChecklistCount = mGameSoundPathList.size() + mUiSoundPathList.size();
    		mPreloadStart = System.currentTimeMillis();
			
			for (String fx : mUiSoundPathList) {
				preloadEffect(fx);
			}	
						
			for (String fx : mGameSoundPathList) {
				preloadEffect(fx);
			}		
			
		}
	}

	private void initPool() {		
			// The pool is built and its listener registered before preload, so that load callbacks
			// reach onLoadComplete.
			mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);	
			mSoundPool.setOnLoadCompleteListener(this);		

			// Clearing the maps matters when reset rebuilds the pool, because IDs from a released
			// pool are not valid in the new one.
			this.mPathStreamIDsMap.clear();
			this.mPathSoundIDMap.clear();
			this.mScoreRiseStreamId = INVALID_STREAM_ID;
			mVolume = DEFAULT_VOLUME;
			preload();
	}

	/**
	 * Loads each path at most once: a later call returns the cached ID, including a cached -1, so
	 * a failed load is not retried.
	 */
	public int preloadEffect(final String pPath) {
		Integer soundID = this.mPathSoundIDMap.get(pPath);
		if (soundID == null) {
			L.d(this.getClass(), "preloading sound effect file " + pPath);
			soundID = this.createSoundIDFromAsset(pPath);
			this.mPathSoundIDMap.put(pPath, soundID);
		}
		return soundID;
	}

	/**
	 * internal method to create a valid soundID that can be used by the SoundPool.
	 * 
	 * @param pPath of the effect
	 * @return soundID > 0 on success, -1 of failure
	 */
	private int createSoundIDFromAsset(final String pPath) {
		int soundID = INVALID_SOUND_ID;		
		try {
			// absolute paths are loaded from the file system, anything else from the assets
			if (pPath.startsWith("/")) {
				soundID = this.mSoundPool.load(pPath, 0);
			} else {
				final AssetFileDescriptor afd = this.mContext.getAssets().openFd(pPath);
				soundID = this.mSoundPool.load(afd, 0);			
				// The descriptor is closed once load has been called on it.
				afd.close();
			}
		} catch (final Exception e) {
			soundID = INVALID_SOUND_ID;			
			L.e(FxPlayer.class, "createSoundIDFromAsset - error: " + e.getMessage() ,e);
		} 
		return soundID;		
	}
	
	// ====================================================
    // UI SOUNDS
    // ====================================================

	public int playUiSound(final String uiSound) {
		return playUiSound(uiSound, false);
	}
	
    public int playUiSound(final String soundId, final boolean isLoop) {
        // With effects turned off in PersistentData, nothing is played and -1 is returned.
        if (!PersistentData.from(mContext).isEffectsOn()) {
            return INVALID_STREAM_ID;
        }
        return this.playEffect(soundId, isLoop);
    }    

    public void playScoreRiseLoop() {
    	// When effects are off this stores -1, as no stream was started.
    	mScoreRiseStreamId = playUiSound(UiSounds.UI_SOUND_SCORE_RISE, true);
    }
    
    public void stopScoreRiseLoop() {
    	this.mSoundPool.stop(mScoreRiseStreamId);
    }
    
    // ====================================================
    // PLAY/STOP
    // ====================================================

    /**
	 * pass a path to the sound effect file and a boolean to indicate whether to loop the sound or not.<br>
	 * ".wav" paths are mapped to their ".ogg" counterparts.
	 * @param pPath of the sound effect file
	 * @param pLoop should loop the effect
	 * @return streamID, or -1 if the effect was not preloaded.
	 */
	public int playEffect(final String pPath, final boolean pLoop) {
		synchronized(this) {
			final String adjustedPath = this.adjustPathForAndroid(pPath);
			// Only paths that preloadEffect has loaded are found here; any other path yields -1
			// without touching the pool.
			final Integer soundID = this.mPathSoundIDMap.get(adjustedPath);
			int streamID = INVALID_STREAM_ID;
			if (soundID != null) {
				streamID = this.doPlayEffect(adjustedPath, soundID, pLoop);
			}
			return streamID;
		}			
	}

	private int doPlayEffect(final String pPath, final int soundId, final boolean pLoop) {				
		// The score-rise loop gets priority 2 and every other sound 1, so when all 4 streams are
		// busy the pool keeps the loop over ordinary effects.
		final int priority = (pPath.equals(UiSounds.UI_SOUND_SCORE_RISE))?2:SOUND_PRIORITY;
		// new streams start at the current effects volume
		int streamID = this.mSoundPool.play(soundId, mVolume, mVolume, priority, pLoop?-1:0, SOUND_RATE);		
		
		L.d(FxPlayer.class, "playing effect: " + pPath + " streamId: " + streamID);
		// The list for a path is created on first play, and stream IDs keep accumulating until
		// stopEffect or stopAllEffects removes them.
		ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(pPath);
		if (streamIDs == null) {
			streamIDs = new ArrayList<Integer>();
			mPathStreamIDsMap.put(pPath, streamIDs);
		}
		
		streamIDs.add(streamID);
		
		return streamID;
	}	

	/**
	 * Lowercases the path and swaps a .wav ending for .ogg, e.g. "Anvil.WAV" becomes "anvil.wav"
	 * and then "anvil.ogg", matching the keys used at preload.
	 */
	private String adjustPathForAndroid(final String path) {
		String s = path.toLowerCase();
		if (s.endsWith(SUFFIX_WAV)) {
			s = s.replace(SUFFIX_WAV, SUFFIX_OGG);
		}
		return s;
	}

	// ====================================================
    // VOLUME
    // ====================================================

    /**
	 * get current volume for all effects.
	 * @return volume 0 - 1
	 */
	public float getEffectsVolume() {
		return mVolume;
	}

	/**
	 * set current volume effects.
	 * @param pVolume 0 - 1
	 */
	public void setEffectsVolume(float pVolume) {
		// Clamps to the range 0 to 1, e.g. -0.3 becomes 0 and 1.4 becomes 1, then applies the
		// value to both channels of every recorded stream.
		synchronized(this) {
			if (pVolume < 0) {
				pVolume = 0;
			}
			
			this.mVolume = (pVolume > 1) ? 1 : pVolume;
			if (!this.mPathStreamIDsMap.isEmpty()) {
				final Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					final Map.Entry<String, ArrayList<Integer>> entry =  (Map.Entry<String, ArrayList<Integer>>) iter.next();

					for (final int pStreamID : entry.getValue()) {
						this.mSoundPool.setVolume(pStreamID, mVolume, mVolume);
					}
				}
			}
		}
	}
    
    // ====================================================
    // EFFECTS ACTIONS
    // ====================================================
    
	/**
	 * resumes the stream with the passed stream ID.<br>
	 * pass the streamID obtained from playing the effect.
	 * @param streamId to resume
	 */
	public void resumeEffect(final int streamId) {
		synchronized(this) {
            this.mSoundPool.resume(streamId);
		}
	}

	/**
	 * resume all the streams for all the effects.
	 */
	public void resumeAllEffects() {
		synchronized(this) {
			if (!this.mPathStreamIDsMap.isEmpty()) {
				final Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					final Map.Entry<String, ArrayList<Integer>> entry = (Map.Entry<String, ArrayList<Integer>>) iter.next();
					for (final int pStreamID : entry.getValue()) {
						this.mSoundPool.resume(pStreamID);
					}
				}
			}
		}
	}

	/**
	 * pauses the stream with the passed stream ID.<br>
	 * pass the streamID obtained from playing the effect.
	 * @param streamId to pause
	 */
	public void pauseEffect(final int streamId) {
		synchronized(this) {
			this.mSoundPool.pause(streamId);
		}
	}

	/**
	 * pause all the streams for all the effects.
	 */
	public void pauseAllEffects() {
		synchronized(this) {
			// Pauses every active stream in the pool at once instead of walking the recorded
			// stream IDs.
			this.mSoundPool.autoPause();
		}
	}

	/**
	 * stops the stream with the passed stream ID.<br>
	 * pass the streamID obtained from playing the effect.<br><br>
	 * note that you can't resume a stopped stream.
	 * @param pStreamID to stop
	 */
	public void stopEffect(final int pStreamID) {
		synchronized(this) {
			this.mSoundPool.stop(pStreamID);
			// Drops the stopped ID from the first path list that holds it, so later volume and
			// resume passes skip it.
			for (String pPath : mPathStreamIDsMap.keySet()) {
				if (mPathStreamIDsMap.get(pPath).contains(pStreamID) ) {					
					// Removal goes through indexOf because passing the int ID to remove would
					// treat it as a list position rather than as a value.
					mPathStreamIDsMap.get(pPath).remove(mPathStreamIDsMap.get(pPath).indexOf(pStreamID));
					break;
				}
			}
		}
	}	

	/**
	 * stop all streams for all effects.<br><br>
	 * note that you can't resume a stopped stream.
	 */
	public void stopAllEffects() {
		synchronized(this) {
			if (!this.mPathStreamIDsMap.isEmpty()) {
				final Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					final
					Map.Entry<String, ArrayList<Integer>> entry = (Map.Entry<String, ArrayList<Integer>>) iter.next();
					for (final int pStreamID : entry.getValue()) {
                        this.mSoundPool.stop(pStreamID);
					}
				}
			}
			// Forgets all stream IDs once they are stopped, since a stopped stream cannot be
			// resumed.
			this.mPathStreamIDsMap.clear();
		}			
	}

	// ==========================================
    // LIFECYCLE
    // ==========================================

    // LISTENERS INTERFACE
    // ==========================================
    public interface IFxPlayerEvents {
        /**
         * Called on the Handler's thread once preloading is judged done.
         */
        public abstract void onLoadingOver();
    }

    /**
	 * get ready to wait until all the preloaded files ready.
	 *
     * @param listener the interface
     */


	public void proceedWhenReady(IFxPlayerEvents listener) {
        // Drops any pending check so only one polling chain runs, then checks right away and calls
        // back at once if loading has already finished.
        mHandler.removeCallbacksAndMessages(null);
		mListener = listener;
        this.doReadyCheck();

    }


    /**
     * Done when every load has called back or more than 200 ms have passed since preload started:
     * with 3 loads pending at 250 ms, this returns true.
     */
    private boolean isDonePreloading() {
        return (this.mLoadingChecklistCount == 0) || (System.currentTimeMillis() - mPreloadStart)  > MAX_PRELOADING_TIME_MS;
    }

    /**
     * Re-posted every 10 ms by doReadyCheck until isDonePreloading holds.
     */
    Runnable readyCheckTask = new Runnable() {
        @Override
        public void run() {
            doReadyCheck();
        }
    };

    private void doReadyCheck() {
        if (isDonePreloading()) {
            L.d(FxPlayer.class, "done preloading sound effects");
            // With no listener the polling simply stops.
            if (mListener != null){
                mListener.onLoadingOver();
            }
        } else {
            L.d(FxPlayer.class, "preloading sound effects not ready");
            mHandler.postDelayed(readyCheckTask, READY_CHECK_INTERVAL_MS);
        }
    }

	public void reset() {
		// The old pool is stopped and released first, and initPool then builds a new one and
		// preloads every sound again, so callers should wait through proceedWhenReady before
		// playing.
		this.close();
		this.initPool();
		System.gc();
	}


	/**
	 * close the FxPlayer
	 */
	public void close() {
        // Streams are stopped while the pool is still usable; after release the pool cannot play
        // again until reset creates a new one.
        this.stopAllEffects();
        this.mSoundPool.release();
	}

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        synchronized(this) {
    		// Each callback counts down regardless of its status, under the same lock that preload
    		// holds while it sets the count.
    		--this.mLoadingChecklistCount;
    		L.i(getClass(), "sound effects loading checks remain: " + mLoadingChecklistCount);
            }
    }
}
