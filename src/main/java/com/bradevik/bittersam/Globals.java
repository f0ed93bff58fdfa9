/*
 * Keeps one process-wide instance that owns the app context, the effects and music players, the
 * selected world and level, and cached copies of profile fields stored through PersistentData.
 * Profile getters reload from PersistentData whenever their cache is null or empty, and setters
 * write through only when the value differs from the cache. Static helpers read the package
 * version and resolve the device language against Configs.supportedLocales. close stops music,
 * drops the shared instance and releases both players, so a later from call builds a fresh
 * instance with new players.
 */
package com.bradevik.bittersam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.media.sound.FxPlayer;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxMusic;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals {

	private static Globals mInstance = null;

	private String mProfileName;
	private String mProfileTimestamp;
	private String mUserID;
	private String mFirstName;

	private Context mContext = null;
	private Typeface mDefaultTypeface = null;
	private Point mScreenSize = null;
	/**
	 * Both start at -1 until a setter records a choice.
	 */
	private int currentLevel = -1;
	private int currentWorld = -1;

	private FxPlayer mFxPlayer;
	private Cocos2dxMusic mMusicPlayer;
	
	/**
	 * Lazy and unsynchronized: the context given on the first call is kept for the life of the
	 * instance, and contexts passed later are ignored until close clears it.
	 */
	public static Globals from(Context context) {
		if (mInstance == null) {
			mInstance = new Globals(context);
		}
		return mInstance;
	}

	private Globals(Context context) {
		super();
		mContext = context;
		// Players are created eagerly, so getSoundPlayer and getMusicPlayer return them without
		// further setup on a constructed instance.
		initSounds(context);
	}
	
	private void initSounds(Context context){
		mFxPlayer = new FxPlayer(context);
		mMusicPlayer = new Cocos2dxMusic(context);
	}
	
	public FxPlayer getSoundPlayer(){
		return mFxPlayer;
	}
	
	public Cocos2dxMusic getMusicPlayer(){
		return mMusicPlayer;
	}
	
	public int playUiSound(String soundId){
		return playUiSound(soundId, false);
	}
	
	public int playUiSound(String soundId, boolean isLoop){
		return mFxPlayer.playUiSound(soundId, isLoop);
	}
	  
	public void playUiScoreRiseLoop(){
		mFxPlayer.playScoreRiseLoop();
	}
	
	public void stopUiScoreRiseLoop(){
		mFxPlayer.stopScoreRiseLoop();
	}
	  
	public void toggleTitlePlayback(){
		mMusicPlayer.toggleTitlePlayback();
	}
	public void stopTitlePlayback(){
		mMusicPlayer.stopTitlePlayback();
	}
	
	
	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public int getCurrentWorld() {
		return currentWorld;
	}

	public void setCurrentWorld(int currentWorld) {
		this.currentWorld = currentWorld;
	}

	public Typeface getDefaultTypeface() {
		if (mDefaultTypeface == null) {
			// Loaded from the asset on the first call and reused afterwards.
			mDefaultTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/complete_in_him.ttf");
		}
		return mDefaultTypeface;
	}

	public boolean isTablet() {
		return mContext.getResources().getBoolean(R.bool.isTablet);
	}

	public Point getScreenSize() {
		if (mScreenSize == null) {
			// Read once from PersistentData, so later changes to the stored size are not seen by
			// this instance.
			mScreenSize = PersistentData.from(mContext).getScreenSize();
		}
		return mScreenSize;
	}

	public boolean hasTelephony() {
		TelephonyManager tm = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		// Returns false when the service is absent or the reported network type is unknown.
		return (tm != null && tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN);
	}

	public byte[] getObfuscationSalt() {
		// Placeholder salt; replace with the real value
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public String getInAppPublicKey() {
		return "YOUR_IN_APP_BILLING_PUBLIC_KEY" ;
	}
	
	public String getProfileName(){
		// An empty stored name is not cached, so it is reread from PersistentData on every call.
		if(TextUtils.isEmpty(mProfileName)){
			mProfileName = PersistentData.from(mContext).getProfileName();
		}
		return mProfileName;
	}
	
	
	public void setProfileName(String profileName){
		// Writes through only on change: for example, setting the same name twice persists it
		// once. A null cache always triggers the write, even for a null argument.
		if(mProfileName == null || !mProfileName.equals(profileName)){
			mProfileName = profileName;
			PersistentData.from(mContext).setProfileName(profileName);
		}
	}
	
	public String getProfileTimestamp(){
		if(TextUtils.isEmpty(mProfileTimestamp)){
			mProfileTimestamp = PersistentData.from(mContext).getProfileTimestamp();
		}
		return mProfileTimestamp;
	}
	
	public void setProfileTimestamp(String profileTimestamp){
		if(mProfileTimestamp == null || !mProfileTimestamp.equals(profileTimestamp)){
			mProfileTimestamp = profileTimestamp;
			PersistentData.from(mContext).setProfileTimestamp(mProfileTimestamp);
		}
	}
	
	public String getUserID(){
		if(TextUtils.isEmpty(mUserID)){
			mUserID = PersistentData.from(mContext).getUserID();
		}
		return mUserID;
	}
	
	public void setUserID(String userID){
		if(mUserID == null || !mUserID.equals(userID)){
			mUserID = userID;
			PersistentData.from(mContext).setUserID(userID);
		}
	}
	
	public String getFirstName(){
		if(TextUtils.isEmpty(mFirstName)){
			mFirstName = PersistentData.from(mContext).getFirstName();
		}
		return mFirstName;
	}
	
	public void parseUserDataFromJSON(JSONObject userData){
		try {
			// getString throws when first_name is missing, so the cached and stored first names
			// stay unchanged and only a warning is logged.
			mFirstName = userData.getString("first_name");
			PersistentData.from(mContext).setFirstName(mFirstName);
		} catch (JSONException e) {
			L.w(Globals.class, "error in parseUserDataFromJSON", e);
		}
	}
	
	public boolean isLocalProfileUpToDate(String profile, String timestamp){
		// Both getters may reload from PersistentData before the comparison.
		return (getProfileName().equals(profile) && getProfileTimestamp().equals(timestamp));
	}
	
	
	/**
	 * Get the current application package version
	 */
	public static int getAppVersion(Context context) throws RuntimeException {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			// The checked lookup failure is rethrown unchecked, so callers need no try block.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAppVersionName(Context context) throws RuntimeException {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;

		} catch(PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Whether the device locale resolves to English
	 */
	public static boolean isEnglishLocale() {
		// Because getCurrentLocale falls back to EN for any language missing from
		// Configs.supportedLocales, this returns true for every device language while that set
		// holds only EN.
		return TextUtils.isEmpty(getCurrentLocale()) || (getCurrentLocale().equals("EN"));
	}

	public static String getCurrentLocale() {
		// Example: a device language of fr becomes FR, is not in the set, and is replaced by EN,
		// while en becomes EN and is kept.
		String locale = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
		if (TextUtils.isEmpty(locale) || !Configs.supportedLocales.contains(locale)) {
			locale = "EN";
		}

		// Trims to two characters and upper-cases again, so the result is a two-letter code.
		return locale.substring(0, 2).toUpperCase(Locale.US);
	}

	public boolean isLoggedIn() {
		return PersistentData.from(mContext).isLoggedIn();
	}

	public void setLoggedIn() {
		PersistentData.from(mContext).setLoggedIn();
	}
	
	public boolean isNetworkAvailable() {
		boolean result = false;
		// Without a context the result stays false.
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			result = activeNetwork != null && activeNetwork.isConnected(); 
		}

		return result;
	}
	
	public void close(){
		// Music stops before the players are released. Nulling mInstance here means any from call
		// after this point creates new players rather than returning this closed instance.
		stopTitlePlayback();
		mInstance = null;
		mFxPlayer.close();
		mMusicPlayer.end();
	}
}
