/*
 * Sends the game's analytics events through one private method, which adds the stored session
 * number to each event's JSON parameters and forwards two event types, the all-worlds IAP unlock
 * and the world unlock, to AppsFlyer. Other types end there after a debug log. The public send
 * methods build a JSONObject keyed by AnalyticsEvents constants and pass it to
 * setAnalyticsEventWithtypeAndDictionary, either directly or through setEventWithType when the
 * event has no parameters. onStart and onStop must be called as a pair for the same MainActivity,
 * so that Google Analytics activity tracking and the Flurry session opened in one are closed in
 * the other.
 */
package com.bradevik.bittersam.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.MainApplication;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and every method is static. Its only effects beyond logging come from the tracking
 * libraries it calls and from the session number it reads on each event.
 */
public class AnalyticsManager {
	
	//**********************
	//**** Initialization **

	public static void onCreate(String appKey)
	{
	}
	
	public static void onDestroy()
	{
	}
	
	/**
	 * Starts EasyTracker activity tracking and a Flurry session for this activity. onStop, called
	 * with the same activity, closes both.
	 */
	public static void onStart(MainActivity activity)
	{
		EasyTracker.getInstance(activity).activityStart(activity);
		// The Flurry session opens under the key from Configs. The end call in onStop takes no key
		// and ends the session by activity alone.
		FlurryAgent.onStartSession(activity, Configs.FLURRY_API_KEY);

	}

	/**
	 * Counterpart of onStart: it makes the matching stop call to EasyTracker and Flurry for the
	 * same activity.
	 */
	public static void onStop(MainActivity activity)
	{
		EasyTracker.getInstance(activity).activityStop(activity);
		FlurryAgent.onEndSession(activity);
	}
	
	//**********************
	//**** Send events *****
	
	private static void setEventWithType(String type)
	{
		L.d(AnalyticsManager.class,"send Analytics Event with type : "+type);
		
		// Passing null lets the central method create an empty object, so even an event with no
		// parameters still carries session_num.
		setAnalyticsEventWithtypeAndDictionary(type, null);
	}

	/**
	 * Every event goes through here. The method adds the session number, then checks the type:
	 * only iap_unlock_all and world_unlock reach AppsFlyer, and any other type ends after the
	 * session number is added. Any exception in the block is caught and logged as a warning, so
	 * callers never see a failure.
	 */
	private static void setAnalyticsEventWithtypeAndDictionary(String type, JSONObject params)
	{

		L.d(AnalyticsManager.class,"send Analytics Event and Dictionary with type : "+type );

		// Callers may pass null, as setEventWithType and sendSkipClicked do. A fresh object is
		// made so that the session key can still be added.
		if (params==null)
		{
			params = new JSONObject();
		}
		try {
	        
            // put replaces an existing value, so a session_num that a caller already set, as the
            // funnel methods do, is overwritten. The new value is the number read from
            // PersistentData for the application context on each event.
            params.put(AnalyticsEvents.ANALYTICS_SESSION, PersistentData.from(MainApplication.getContext()).getSessionNum());
            
            // type.equals throws NullPointerException for a null type. The catch below turns that
            // into a warning, by which point the session number has already been added.
            if ( type.equals(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_EVENT))
            {
            	// The configured unlock price is made into a string by concatenation and sent as
            	// the value of an AppsFlyer event named IAP. The level and world in params are not
            	// forwarded.
            	AppsFlyerLib.sendTrackingWithEvent(MainApplication.getContext(), "IAP", ""+Configs.getIAPWorldUnlockPrice());
            }
            else if ( type.equals(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT))
            {
            	// If the world_number key is absent, getString throws and only the warning below is
            	// logged.
            	String world = params.getString(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM1);
            	// The world number comes back as the string sendWorldUnlockEvent put under
            	// world_number; for example, world 3 gives "3". It becomes the value of the
            	// AppsFlyer world_unlock event, while the unlock reason and level are not
            	// forwarded.
            	AppsFlyerLib.sendTrackingWithEvent(MainApplication.getContext(), "world_unlock", world);
            }
        } 
        catch (Exception e)
        {
            // Catches every Exception, not only JSONException, so a failure inside PersistentData
            // or AppsFlyer is also only logged. params.toString() shows the keys built up to the
            // point of failure.
            L.w(AnalyticsManager.class,"failed to send extra Analytics for type : "+type+" with params: "+params.toString());
        }
	}

	//*********************************
	//**********PUBLIC*****************
	//*********************************

	public static void updateUserData(Context context, String userID, String userName, String userGender,JSONObject fbData)
	{
	}

	public static void updatePushToken(Context context, String token)
	{
	}
	
	/**
	 * Sends funnel_start_loading, an event name written inline rather than taken from
	 * AnalyticsEvents. The session_num put from the argument is replaced by the stored session
	 * number in the central method.
	 */
	public static void sendFunnelStartLoadingEvent(int sessionNum)
	{
		JSONObject params = new JSONObject();
		
		try {
        	
            params.put(AnalyticsEvents.ANALYTICS_SESSION, ""+sessionNum);

            setAnalyticsEventWithtypeAndDictionary("funnel_start_loading",params);
            
        } 
        catch (JSONException e)
        {
            // A JSONException can only come from put here. Because the send call is inside the
            // try, the event is then not sent at all.
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }

    /**
     * Same shape as sendFunnelStartLoadingEvent, with the inline event name funnel_finish_loading.
     */
    public static void sendFunnelFinishedLoadingEvent(int sessionNum)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            params.put(AnalyticsEvents.ANALYTICS_SESSION, ""+sessionNum);
            setAnalyticsEventWithtypeAndDictionary("funnel_finish_loading",params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * Same shape as the other funnel methods, with the inline event name funnel_start_app.
	 */
	public static void sendFunnelStartAppEvent(int sessionNum)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            params.put(AnalyticsEvents.ANALYTICS_SESSION, ""+sessionNum);
            setAnalyticsEventWithtypeAndDictionary("funnel_start_app",params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * Returns the value under key as a String, or "" when fbData is null or the key is missing.
	 * Android's getString coerces non-string values such as numbers to text, so the Object result
	 * is always a String.
	 */
	private static Object getStringIfPossible(JSONObject fbData, String key)
	{
		try {
			if (fbData != null)
				return fbData.getString(key);
		} catch (JSONException e)
		{
			L.w(AnalyticsManager.class,"getStringIfPossible crashed",e);
		}
		return "";
	}
	public static void sendGameStartEvent(String fromType)
	{
		JSONObject params = new JSONObject();
		
		try
		{
			// org.json's put removes the key when the value is null. A null fromType therefore
			// leaves the event with only session_num.
			params.put(AnalyticsEvents.ANALYTICS_GAME_START_EVENT_PARAM1, fromType);
			setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_GAME_START_EVENT,params);
		}
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * This and the following parameterless send methods each pass one fixed AnalyticsEvents name
	 * to setEventWithType, so their events carry only session_num.
	 */
	public static void sendEnteredShareEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_SHARE_EVENT);
    }
	
	public static void sendEnteredLoginPromptEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_LOGIN_PROMPT);
    }
	
	public static void sendLoginPromptResultEvent(boolean didSelectLogin)
	{
		// The choice becomes one of two funnel event names, the first-time login one for true and
		// the anonymous-login one for false, rather than a parameter.
		if (didSelectLogin)
		{
			setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_LOGIN_PROMPT_CHOSE_TO_LOGIN);
		}
		else
		{
			setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_LOGIN_PROMPT_CHOSE_TO_MISSOUT);
		}
    }
	
	public static void sendEnteredSettingsEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_SETTINGS_EVENT);
    }
	
	public static void sendEnteredMenuEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTER_MENU_EVENT);
    }
	
	public static void sendEnteredMoreGamesEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTER_MORE_GAMES_EVENT);
    }
	
	public static void sendGameQuitEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_GAME_QUIT_EVENT);
    }
	
	public static void sendEnteredMissionsEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTERED_MISSIONS_EVENT);
    }
	
	public static void sendEnteredCreditsEvent()
	{
		setEventWithType(AnalyticsEvents.ANALYTICS_ENTER_CREDITS_EVENT);
    }
	
	/**
	 * Level and world go out as strings under level_number and world_number. The SMS and social
	 * share methods below build the same two keys, because their PARAM constants hold the same
	 * strings, and differ only in event name.
	 */
	public static void sendShareWithMailEvent(int currentLevel, int currentWorld)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
			params.put(AnalyticsEvents.ANALYTICS_SHARE_WITH_MAIL_EVENT_PARAM1, ""+currentLevel);
            params.put(AnalyticsEvents.ANALYTICS_SHARE_WITH_MAIL_EVENT_PARAM2, ""+currentWorld);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_SHARE_WITH_MAIL_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendShareWithSmsEvent(int currentLevel, int currentWorld)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
			params.put(AnalyticsEvents.ANALYTICS_SHARED_WITH_SMS_EVENT_PARAM1, ""+currentLevel);
            params.put(AnalyticsEvents.ANALYTICS_SHARED_WITH_SMS_EVENT_PARAM2, ""+currentWorld);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_SHARED_WITH_SMS_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendShareWithFacebookEvent(int currentLevel, int currentWorld)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
			params.put(AnalyticsEvents.ANALYTICS_SHARED_WITH_FACEBOOK_EVENT_PARAM1, ""+currentLevel);
            params.put(AnalyticsEvents.ANALYTICS_SHARED_WITH_FACEBOOK_EVENT_PARAM2, ""+currentWorld);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_SHARED_WITH_FACEBOOK_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendMusicStateEvent(boolean isEnabled)
	{
		// On and off are sent as two separate event names rather than as one event with a flag
		// parameter.
		if (isEnabled)
		{
            setEventWithType(AnalyticsEvents.ANALYTICS_MUSIC_ON_EVENT);
		}
		else
		{
            setEventWithType(AnalyticsEvents.ANALYTICS_MUSIC_OFF_EVENT);
		}
	}
	
	public static void sendFxStateEvent(boolean isEnabled)
	{
		// Same scheme as sendMusicStateEvent, applied to the fx setting.
		if (isEnabled)
		{
            setEventWithType(AnalyticsEvents.ANALYTICS_FX_ON_EVENT);
		}
		else
		{
            setEventWithType(AnalyticsEvents.ANALYTICS_FX_OFF_EVENT);
		}
	}
	
	/**
	 * Reports the level within its world, paired with the world, not the overall number that
	 * sendLevelCompleteEvent computes.
	 */
	public static void sendSkipLevelEvent(int world, int level)   
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
			params.put(AnalyticsEvents.ANALYTICS_LEVEL_SKIP_EVENT_PARAM1, ""+(level));
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_SKIP_EVENT_PARAM2, ""+world);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_LEVEL_SKIP_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
	}
	
	/**
	 * The five start variants differ only in the level_type string they pass to
	 * levelStartEventWithReason.
	 */
	public static void sendStartLevelEventWithReasonFromWorld(int world, int level)   
	{
		levelStartEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_WORLD);
	}
	
	public static void sendStartLevelEventWithReasonUiRestart(int world, int level)    
	{
		levelStartEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_GAME_UI_RESTART);
	}
	
	public static void sendStartLevelEventWithReasonUiSkip(int world, int level)    
	{
		levelStartEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_GAME_UI_SKIP);
	}
	
	public static void sendStartLevelEventWithReasonAfterDeath(int world, int level)   
	{
		levelStartEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_AFTER_DEATH);
	}
	
	public static void sendStartLevelEventWithReasonAfterPrev(int world, int level)   
	{
		levelStartEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_AFTER_PREV);
	}
	
	/**
	 * Builds level_start from three values: level_number, level_type set to reason, and
	 * world_number. Numbers are sent as strings, so world 2, level 7 gives "7" and "2".
	 */
	private static void levelStartEventWithReason(int world, int level, String reason)   
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM1, ""+level);
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM2, reason);
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT_PARAM3, ""+world);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_LEVEL_STARTED_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendEndLevelEventWithReasonUserQuit(int world, int level)    
	{
		// Passes status user_quit and a null reason, so levelEndEventWithReason leaves out
		// death_reason.
		levelEndEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2_USER_QUIT, null);
	}
	
	public static void sendEndLevelEventWithReasonDeathBySpikes(int world, int level)   
	{
		// The four death variants share the status death and differ only in their death_reason
		// value.
		levelEndEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2_DEATH, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM3_SPIKES);
	}
	
	public static void sendEndLevelEventWithReasonDeathByCableCut(int world, int level)  
	{
		levelEndEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2_DEATH, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM3_CABLECUT);
	}
	
	public static void sendEndLevelEventWithReasonDeathByCrush(int world, int level)    
	{
		levelEndEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2_DEATH, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM3_CRUSH);
	}
	
	public static void sendEndLevelEventWithReasonDeathByStuck(int world, int level)    
	{
		levelEndEventWithReason(world, level, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2_DEATH, AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM3_STUCK);
	}
	
	/**
	 * status and reason are optional. TextUtils.isEmpty skips either one when it is null or "",
	 * and level_number and world_number are always put.
	 */
	private static void levelEndEventWithReason(int world, int level, String status, String reason)
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM1, ""+level);
            
            if ( !TextUtils.isEmpty(status))
            {
            	params.put(AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM2, status);
            }
            
            if ( !TextUtils.isEmpty(reason))
            {
            	params.put(AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM3, reason);
            }
            
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT_PARAM4, ""+world);
  
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_LEVEL_END_EVENT,params);
            
        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * Unlike the other level events, this one sends a single overall level number in place of a
	 * world and level pair. crystalsCollected goes out as a string.
	 */
	public static void sendLevelCompleteEvent(int world, int level, int crystalsCollected)   
	{
		JSONObject params = new JSONObject();
		
		// overall level number, 20 levels per world
		int actualLevel = (((world-1) * Configs.LEVELS_COUNT) + level);
		
		try
		{
        	
            // For world 1 the level passes through unchanged, so level 3 gives 3; world 3, level 4
            // gives 2 × LEVELS_COUNT + 4. The numbers stay distinct across worlds only while world
            // starts at 1 and level runs from 1 to LEVELS_COUNT.
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_COMPLETE_EVENT_PARAM1, ""+actualLevel);
            params.put(AnalyticsEvents.ANALYTICS_LEVEL_COMPLETE_EVENT_PARAM2, ""+crystalsCollected);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_LEVEL_COMPLETE_EVENT,params);

        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * Sends iap_unlock_all with the level and world. The central method matches this type and
	 * sends AppsFlyer an IAP event carrying the configured price.
	 */
	public static void sendInAppWorldUnlock(int world, int level)  
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            params.put(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_PARAM1, ""+level);
            params.put(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_PARAM2, ""+world);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_EVENT,params);

        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendInAppWorldUnlockFailure(String failureResult, int world, int level)  
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            // failureResult goes under result. A null value removes that key instead of storing
            // it, leaving only level, world and session.
            params.put(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM_RESULT, failureResult);
            params.put(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM1, ""+level);
            params.put(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM2, ""+world);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_EVENT,params);

        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	public static void sendWorldUnlockEvent(int world, int level, boolean fromIAP)    
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            // This is the value the central method reads back with getString for AppsFlyer. If it
            // were missing, the forward would fail with only a warning.
            params.put(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM1, ""+world);
            
            // reason_to_unlock is InApPurchase when fromIAP is true and crystal_threshold
            // otherwise.
            if (fromIAP)
            {
	            params.put(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2, AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2_IAP);
            }
            else
            {	
	            params.put(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2, AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2_CRYSTAL);
            }
            		
            params.put(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT_PARAM3, ""+level);
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_WORLD_UNLOCK_EVENT,params);

        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
	}
	
	public static void sendSkipClicked()     
	{
		// Calls the central method directly with null, skipping setEventWithType's debug log. The
		// event carries only session_num.
		setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_SKIP_LEVEL_CLICKED, null);
    }
	
	public static void sendSkipLevelWatchResult(boolean didComplete)    
	{
		JSONObject params = new JSONObject();
		
		try
		{
        	
            // result is "view" when the watch completed and "cancel" otherwise.
            params.put(AnalyticsEvents.ANALYTICS_SKIP_LEVEL_WATCH_RESULT_PARAM1, ((didComplete ) ? "view" : "cancel" ));
            setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_SKIP_LEVEL_WATCH_RESULT,params);

        }
        catch (JSONException e)
        {
            L.w(AnalyticsManager.class,"failed to build analytic params",e);
        }
    }
	
	/**
	 * On success, ad_shown goes out with only session_num, because params is filled only on
	 * failure. On failure, failed_reason is set from reasonIsNoInventory, followed by source,
	 * reason, world and level.
	 */
	public static void sendAdShowAttempt(boolean succeeded,boolean reasonIsNoInventory,String source,String reason,int world,int level)
	{
		JSONObject params = new JSONObject();
		if (!succeeded)
		{
			try
			{

				if(reasonIsNoInventory)
				{
					params.put(AnalyticsEvents.ANALYTICS_AD_FAILED_REASON_PARAM, AnalyticsEvents.ANALYTICS_AD_FAILED_REASON_PARAM_NO_INVENTORY);
				} else {
					params.put(AnalyticsEvents.ANALYTICS_AD_FAILED_REASON_PARAM,AnalyticsEvents.ANALYTICS_AD_FAILED_REASON_PARAM_INTERRUPTED);

				}

				params.put(AnalyticsEvents.ANALYTICS_AD_SOURCE_PARAM,source);
				params.put(AnalyticsEvents.ANALYTICS_AD_REASON_PARAM,reason);
				// World and level use the literal keys world and level, not the world_number and
				// level_number constants. They are put as numbers rather than the strings the
				// other events use.
				params.put("world",world);
				params.put("level", level);
			}
			catch (JSONException e)
			{
				L.w(AnalyticsManager.class,"failed to build analytic params",e);
			}
		}
		// The send is outside the try, so if a put above throws, ad_failed is still sent with
		// whatever keys were put before the failure.
		if(succeeded)
		{
			setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_AD_SHOWN, params);
		} else {
			setAnalyticsEventWithtypeAndDictionary(AnalyticsEvents.ANALYTICS_AD_FAILED,params);
		}
	}
	
	/**
	 * Event names and parameter keys. Several constants share one string, such as "level_number",
	 * "world_number" and "result", so these events report under the same field names.
	 */
	public interface AnalyticsEvents
	{
			public static final String ANALYTICS_GAME_START_EVENT = "game_start";//special
			public static final String ANALYTICS_GAME_START_EVENT_PARAM1 = "game_start_from";//special
			/**
			 * Possible values for game_start_from. sendGameStartEvent sends whatever fromType it
			 * receives without checking it against these.
			 */
			public static final String ANALYTICS_GAME_START_EVENT_PARAM1_FROM_PUSH = "game_start_from_pushNotification";
			public static final String ANALYTICS_GAME_START_EVENT_PARAM1_FROM_SPRING = "game_start_from_springBoard";
			public static final String ANALYTICS_GAME_START_EVENT_PARAM1_FROM_BACK = "game_start_from_background";
			/**
			 * The central method adds this key to every event, overwriting any value a caller put.
			 */
			public static final String ANALYTICS_SESSION = "session_num";//session
	
			public static final String ANALYTICS_ENTERED_SHARE_EVENT = "entered_share";
			public static final String ANALYTICS_ENTERED_LOGIN_PROMPT = "entered_login_prompt";
			public static final String ANALYTICS_ENTERED_LOGIN_PROMPT_CHOSE_TO_LOGIN = "funnel_first_time_facebook_login";
			public static final String ANALYTICS_ENTERED_LOGIN_PROMPT_CHOSE_TO_MISSOUT = "funnel_first_time_anonymous_login";

			public static final String ANALYTICS_ENTERED_SETTINGS_EVENT = "entered_settings";
			public static final String ANALYTICS_ENTER_MENU_EVENT = "entered_menu";
			public static final String ANALYTICS_ENTER_MORE_GAMES_EVENT = "more_game_pressed";
			public static final String ANALYTICS_GAME_QUIT_EVENT = "game_quit";		
			public static final String ANALYTICS_ENTERED_MISSIONS_EVENT = "entered_missions";
			public static final String ANALYTICS_ENTER_CREDITS_EVENT = "entered_credits";
			
			public static final String ANALYTICS_SHARE_WITH_MAIL_EVENT = "share_friend_email";//w,l
			public static final String ANALYTICS_SHARE_WITH_MAIL_EVENT_PARAM1 = "level_number";//special
			public static final String ANALYTICS_SHARE_WITH_MAIL_EVENT_PARAM2 = "world_number";//special
			
			public static final String ANALYTICS_SHARED_WITH_SMS_EVENT = "share_SMS";
			public static final String ANALYTICS_SHARED_WITH_SMS_EVENT_PARAM1 = "level_number";
			public static final String ANALYTICS_SHARED_WITH_SMS_EVENT_PARAM2 = "world_number";
			
			public static final String ANALYTICS_SHARED_WITH_FACEBOOK_EVENT = "share_facebook";
			public static final String ANALYTICS_SHARED_WITH_FACEBOOK_EVENT_PARAM1 = "level_number";
			public static final String ANALYTICS_SHARED_WITH_FACEBOOK_EVENT_PARAM2 = "world_number";
			
			public static final String ANALYTICS_MUSIC_ON_EVENT = "settings_music_on";
			public static final String ANALYTICS_MUSIC_OFF_EVENT = "settings_music_off";
			public static final String ANALYTICS_FX_ON_EVENT = "setting_fx_on";
			public static final String ANALYTICS_FX_OFF_EVENT = "setting_fx_off";

			public static final String ANALYTICS_LEVEL_SKIP_EVENT = "skip_level";//special
			public static final String ANALYTICS_LEVEL_SKIP_EVENT_PARAM1 = "level_number";//w,l
			public static final String ANALYTICS_LEVEL_SKIP_EVENT_PARAM2 = "world_number";//w
			
			public static final String ANALYTICS_LEVEL_STARTED_EVENT = "level_start";//special 
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM1 = "level_number";//w,l
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2 = "level_type";//special
			/**
			 * level_type values, one for each sendStartLevelEventWithReason method.
			 */
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_WORLD = "from world";
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_GAME_UI_RESTART = "restart from game restart";
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_FROM_GAME_UI_SKIP = "restart from game skip";
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_AFTER_DEATH = "restart after death";
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM2_AFTER_PREV = "restart after previous";
			public static final String ANALYTICS_LEVEL_STARTED_EVENT_PARAM3 = "world_number";//w,l

			public static final String ANALYTICS_LEVEL_END_EVENT = "level_end";//special	
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM1 = "level_number";//w,l
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM2 = "end_reason";//special
			/**
			 * end_reason values. death comes with one of the death_reason values below, and
			 * user_quit comes with none.
			 */
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM2_DEATH = "death";
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM2_USER_QUIT = "user_quit";

			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM3 = "death_reason";//special
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM3_SPIKES = "death_spikes";//reason for end
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM3_CABLECUT = "death_cable_cut";//reason for end
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM3_CRUSH = "death_crush";//reason for end
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM3_STUCK = "death_stuck";//reason for end
			
			public static final String ANALYTICS_LEVEL_END_EVENT_PARAM4 = "world_number";//w
				
			public static final String ANALYTICS_LEVEL_COMPLETE_EVENT = "level_complete";//special	
			public static final String ANALYTICS_LEVEL_COMPLETE_EVENT_PARAM1 = "level_number";
			public static final String ANALYTICS_LEVEL_COMPLETE_EVENT_PARAM2 = "number_of_crystals";

			/**
			 * The central method matches this type to forward an IAP event with the configured
			 * price to AppsFlyer.
			 */
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_EVENT = "iap_unlock_all";//special
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_PARAM1 = "level_number";//special
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_PARAM2 = "world_number";//special
			
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_EVENT = "iap_unlock_all_failure";//special
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM_RESULT = "result";//special
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM1 = "level_number";//special
			public static final String ANALYTICS_UNLOCK_WORLDS_IAP_FAILURE_PARAM2 = "world_number";//special
			
			/**
			 * The central method matches this type and reads world_number from the params to
			 * forward to AppsFlyer.
			 */
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT = "world_unlock";//special
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT_PARAM1 = "world_number";//special
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2 = "reason_to_unlock";//special
			/**
			 * reason_to_unlock values, chosen by the fromIAP flag of sendWorldUnlockEvent.
			 */
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2_IAP = "InApPurchase";//special
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT_PARAM2_CRYSTAL = "crystal_threshold";//special
			public static final String ANALYTICS_WORLD_UNLOCK_EVENT_PARAM3 = "level_number";//special

			public static final String ANALYTICS_SKIP_LEVEL_CLICKED = "skip_level_clicked";
			
			public static final String ANALYTICS_SKIP_LEVEL_WATCH_RESULT = "skip_level_watch_result";//special
			/**
			 * Holds "view" or "cancel". The key string is the same as the IAP failure result key.
			 */
			public static final String ANALYTICS_SKIP_LEVEL_WATCH_RESULT_PARAM1 = "result";//special
			
			/**
			 * sendAdShowAttempt's succeeded flag chooses between these two event names.
			 */
			public static final String ANALYTICS_AD_SHOWN = "ad_shown";
			public static final String ANALYTICS_AD_FAILED = "ad_failed";

			public static final String ANALYTICS_AD_FAILED_REASON_PARAM = "failed_reason";
			/**
			 * failed_reason values, picked by the reasonIsNoInventory flag.
			 */
			public static final String ANALYTICS_AD_FAILED_REASON_PARAM_NO_INVENTORY = "no_inventory";
			public static final String ANALYTICS_AD_FAILED_REASON_PARAM_INTERRUPTED= "interrupted";
			public static final String ANALYTICS_AD_SOURCE_PARAM = "source";
			public static final String ANALYTICS_AD_REASON_PARAM = "reason";
	}
}
