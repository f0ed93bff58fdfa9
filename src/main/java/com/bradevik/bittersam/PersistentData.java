/*
 * Keeps the game's settings, progress, account and purchase data in one private SharedPreferences
 * file, reached through a single shared instance from from(Context). Each getter reads one key
 * with a fixed default and each setter writes one or two keys through an editor commit, so every
 * change is on disk before the call returns. Purchased products are serialized to Base64 strings
 * and stored under a caller-chosen key, with one fixed key reserved for the cached product.
 * close() clears the shared instance and preferences handle, so callers must go through from()
 * again afterwards.
 */
package com.bradevik.bittersam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.getjar.sdk.utilities.Base64;
import com.bradevik.bittersam.data.product.ProductManager.GameProduct;
import com.bradevik.bittersam.log.L;

import java.io.IOException;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PersistentData {
	
	/**
	 * Shared singleton, created lazily by from(); the Context passed on later calls is ignored
	 * while this is set.
	 */
	private static PersistentData mInstance = null;
	/**
	 * Static so every method reads the same handle; close() sets it to null, after which instance
	 * methods cannot be used until from() rebuilds it.
	 */
	private static SharedPreferences mPrefs = null;

	/**
	 * Kept so getScreenSize() can reach the window service when no size has been stored.
	 */
	private Context mContext = null;
	private DESKeySpec mKeySpec = null;
	private SecretKeyFactory mKeyFactory  = null;
	private SecretKey mKey = null;
	
    private static final String KEY_IS_FIRST_RUN = "com.bradevik.bittersam.isFirstRun";
    private static final String KEY_IS_MUSIC_ON = "com.bradevik.bittersam.isMusicOn";
    private static final String KEY_IS_EFFECTS_ON = "com.bradevik.bittersam.isEffectsOn";
    private static final String KEY_FB_USER_ID = "com.bradevik.bittersam.facebookUserId";
    private static final String KEY_FB_ACCESS_TOKEN = "com.bradevik.bittersam.facebookAccessToken";
    private static final String KEY_FB_ACCESS_EXPIRES = "com.bradevik.bittersam.facebookAccessExpires";
    private static final String KEY_FB_USER_NAME = "com.bradevik.bittersam.facebookUserName";
    private static final String KEY_SCREEN_SIZE_W = "com.bradevik.bittersam.setScreenSizeW";
    private static final String KEY_SCREEN_SIZE_H = "com.bradevik.bittersam.setScreenSizeH";
    private static final String KEY_HIGH_SCORE = "com.bradevik.bittersam.highScore";
    private static final String KEY_CRYSTALS = "com.bradevik.bittersam.crystals";
    private static final String KEY_LAST_WORLD_ID = "com.bradevik.bittersam.lastWorldId";
    private static final String KEY_LAST_LEVEL_ID = "com.bradevik.bittersam.lastLevelId";
    private static final String KEY_PROFILE_NAME = "com.bradevik.bittersam.profileName";
    private static final String KEY_PROFILE_TIMESTAMP = "com.bradevik.bittersam.profileTimestamp";
    private static final String KEY_DEVICE_ID = "com.bradevik.bittersam.deviceID";
    private static final String KEY_USER_ID = "com.bradevik.bittersam.user.id";
    private static final String KEY_GCM_REG_ID = "com.bradevik.bittersam.registration.id";
    private static final String KEY_GCM_REG_APP_VERSION = "com.bradevik.bittersam.appVersion";
    private static final String KEY_USER_FIRST_NAME = "com.bradevik.bittersam.user.first.name";
    private static final String KEY_INTERSTITIAL_PROVIDER = "com.bradevik.bittersam.interstitial.provider";
    private static final String KEY_SESSION = "com.bradevik.bittersam.session";
    private static final String KEY_IS_LOGGED_IN = "com.bradevik.bittersam.isLoggedIn";
    static private final String KEY_UNREPORTED_ACCOMPLISHMENTS = "com.bradevik.bittersam.unreported.accomplishments";
    static private final String KEY_GETJAR_CACHED_PRODUCT = "com.bradevik.bittersam.getjar.cached.product";
	
	
	/**
	 * Opens the preferences file first, so a failure while building the key never leaves the
	 * object without storage; any exception there is logged and mKey stays null.
	 */
	private PersistentData(Context c) {	
		mContext = c;
		mPrefs = mContext.getSharedPreferences(Configs.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		try {
			mKeySpec = new DESKeySpec("CHANGEME".getBytes("UTF8"));
            mKeyFactory = SecretKeyFactory.getInstance("DES");
            mKey = mKeyFactory.generateSecret(mKeySpec);
        } catch (Exception e){
        	L.w(PersistentData.class, "construction error");
        	mKey = null;
        }
	}
	
	/**
	 * Returns the existing instance when one exists; only the first call, or the first call after
	 * close(), uses the given Context.
	 */
	public static PersistentData from(Context c) {
		if (mInstance == null) {
			mInstance = new PersistentData(c);
		} 
		return mInstance;
	}
	
	
	public boolean isFirstRun() {
		return mPrefs.getBoolean(KEY_IS_FIRST_RUN, true);
	}
	public void setScreenSize(Point p) {
		mPrefs.edit().putInt(KEY_SCREEN_SIZE_W, p.x).putInt(KEY_SCREEN_SIZE_H, p.y).commit();
	}
	/**
	 * Uses -1 as the "never stored" marker for either dimension; in that case both values come
	 * from the default display and nothing is written back, so the stored values are read again on
	 * every call.
	 */
	public Point getScreenSize() {
		Point p = new Point();
		p.x = mPrefs.getInt(KEY_SCREEN_SIZE_W,-1);
		p.y = mPrefs.getInt(KEY_SCREEN_SIZE_H,-1);
		if (p.x==-1 || p.y==-1) {
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			p.x = display.getWidth();
			p.y = display.getHeight();
		}
		return p;
	}

	public int getSessionNum() {
		return mPrefs.getInt(KEY_SESSION, 0);
	}

	/**
	 * Returns the value before the increment: with nothing stored, the first call returns 0 and
	 * leaves 1, the next returns 1 and leaves 2.
	 */
	public int getAndIncrementSessionNum() {
		int session = getSessionNum();
		mPrefs.edit().putInt(KEY_SESSION, session + 1).commit();
		return session;		
	}
	
	public void setIsFirstRun(boolean b) {
		mPrefs.edit().putBoolean(KEY_IS_FIRST_RUN, b).commit();
	}
	public boolean isMusicOn() {
		return mPrefs.getBoolean(KEY_IS_MUSIC_ON, true);
	}
	public void setIsMusicOn(boolean b) {
		mPrefs.edit().putBoolean(KEY_IS_MUSIC_ON, b).commit();
	}
	public boolean isEffectsOn() {
		return mPrefs.getBoolean(KEY_IS_EFFECTS_ON, true);
	}
	public void setIsEffectsOn(boolean b) {
		mPrefs.edit().putBoolean(KEY_IS_EFFECTS_ON, b).commit();
	}
	public String getFacebookAccessToken() {
		return mPrefs.getString(KEY_FB_ACCESS_TOKEN, null);
	}
	public void setFacebookAccessToken(String sToken) {
		mPrefs.edit().putString(KEY_FB_ACCESS_TOKEN, sToken).commit();
	}
	/**
	 * Returns 0 when no expiry has been saved.
	 */
	public long getFacebookAccessExpires() {
		return mPrefs.getLong(KEY_FB_ACCESS_EXPIRES, 0);
	}
	public void setFacebookAccessExpires(long time) {
		mPrefs.edit().putLong(KEY_FB_ACCESS_EXPIRES, time).commit();
	}
	public String getFacebookUserId() {
		return mPrefs.getString(KEY_FB_USER_ID, "");
	}
	public String getFacebookUserName() {
		return mPrefs.getString(KEY_FB_USER_NAME, "");
	}
	public void setFacebookUserData(String sUserId, String sUserName ) {
		mPrefs.edit().putString(KEY_FB_USER_ID, sUserId).putString(KEY_FB_USER_NAME, sUserName).commit();
	}
	public int getHighScore() {
		return mPrefs.getInt(KEY_HIGH_SCORE, 0);
	}
	public int getCrystals() {
		return mPrefs.getInt(KEY_CRYSTALS, 0);
	}
	/**
	 * Overwrites both values in one commit without comparing them to the stored ones, so the
	 * caller must decide whether the new score is higher.
	 */
	public void setTopScore(int score, int crystals) {
		mPrefs.edit().putInt(KEY_HIGH_SCORE, score).putInt(KEY_CRYSTALS, crystals).commit();
	}
	/**
	 * Both world and level default to 1 when nothing has been saved.
	 */
	public int getLastWorldId() {
		return mPrefs.getInt(KEY_LAST_WORLD_ID, 1);
	}
	public int getLastLevelId() {
		return mPrefs.getInt(KEY_LAST_LEVEL_ID, 1);
	}
	public void setLastWorldAndLevel(int worldID, int levelID) {
		mPrefs.edit().putInt(KEY_LAST_WORLD_ID, worldID).putInt(KEY_LAST_LEVEL_ID, levelID).commit();
	}
	
	public String getDeviceID() {
		return mPrefs.getString(KEY_DEVICE_ID, "");
	}
	public void setDeviceID(String sDeviceID) {
		mPrefs.edit().putString(KEY_DEVICE_ID, sDeviceID).commit();
	}
	
	/**
	 * Returns "OFFLINE" until a profile name is set.
	 */
	public String getProfileName() {
		return mPrefs.getString(KEY_PROFILE_NAME, "OFFLINE");
	}
	public void setProfileName(String sProfileName) {
		mPrefs.edit().putString(KEY_PROFILE_NAME, sProfileName).commit();
	}
	
	/**
	 * The timestamp is kept as a string, defaulting to "-1" when unset.
	 */
	public String getProfileTimestamp() {
		return mPrefs.getString(KEY_PROFILE_TIMESTAMP, "-1");
	}
	public void setProfileTimestamp(String sProfileTimestamp) {
		mPrefs.edit().putString(KEY_PROFILE_TIMESTAMP, sProfileTimestamp).commit();
	}
	
	public String getUserID() {
		return mPrefs.getString(KEY_USER_ID, "");
	}
	public void setUserID(String sUserId) {
		mPrefs.edit().putString(KEY_USER_ID, sUserId).commit();
	}

	public String getGCMRegistrationID() {
		return mPrefs.getString(KEY_GCM_REG_ID, "");
	}
	public void setGCMRegistrationID(String sRegistrationId) {
		mPrefs.edit().putString(KEY_GCM_REG_ID, sRegistrationId).commit();
	}
	
	/**
	 * Returns -1 when no registration has been recorded, which no stored non-negative version can
	 * equal.
	 */
	public int getGCMRegisteredAppVersion() {
		return mPrefs.getInt(KEY_GCM_REG_APP_VERSION, -1);
	}
	public void setGCMRegisteredAppVersion(int iRegisteredAppVersion) {
		mPrefs.edit().putInt(KEY_GCM_REG_APP_VERSION, iRegisteredAppVersion).commit();
	}
	
	public String getFirstName() {
		return mPrefs.getString(KEY_USER_FIRST_NAME, "");
	}
	public void setFirstName(String sFirstName) {
		mPrefs.edit().putString(KEY_USER_FIRST_NAME, sFirstName).commit();
	}

	/**
	 * The stored value is lowercased on read, so a provider saved as "Foo" comes back as "foo";
	 * the setter stores it as given.
	 */
	public String getInterstitialProvider() {
		return mPrefs.getString(KEY_INTERSTITIAL_PROVIDER, "").toLowerCase(Locale.US);
	}
	
	public void setInterstitialProvider(String provider) {
		// The key constant is already lowercase, so lowercasing it here leaves the same key the
		// getter reads.
		mPrefs.edit().putString(KEY_INTERSTITIAL_PROVIDER.toLowerCase(Locale.US), provider).commit();
	}
	
	public boolean isLoggedIn() {
		return mPrefs.getBoolean(KEY_IS_LOGGED_IN, false);
	}
	
	public void setLoggedIn() {
		mPrefs.edit().putBoolean(KEY_IS_LOGGED_IN, true).commit();
	}

	/**
	 * Synchronized with the setter on the shared instance, so a read never overlaps a write; with
	 * nothing stored it returns "{}", an empty JSON object.
	 */
	public synchronized String getUnreportedAccomplishments() {
		return mPrefs.getString(KEY_UNREPORTED_ACCOMPLISHMENTS, "{}");
	}

	public synchronized void setUnreportedAccomplishments(String accomplishmentsJSON) {
		mPrefs.edit().putString(KEY_UNREPORTED_ACCOMPLISHMENTS, accomplishmentsJSON).commit();
	}
	
	// The product id itself is used as the preference key
	public boolean isLicensed(String licenseId) {
		return mPrefs.getBoolean(licenseId, false);
	}
	
	/**
	 * Only ever stores true; nothing in this class clears a license.
	 */
	public void setLicensed(String licenseId) {
		mPrefs.edit().putBoolean(licenseId, true).commit();
	}

	public void cachedProduct(GameProduct product) {
		saveProduct(product, KEY_GETJAR_CACHED_PRODUCT);
	}
	
	/**
	 * Serializes the product into a Base64 string; if encoding throws IOException the error is
	 * logged and any value already under the key is left unchanged.
	 */
	public void saveProduct(GameProduct product, String key) {
		try {
			mPrefs.edit().putString(key, Base64.encodeObject(product)).commit();
		} catch (IOException e) {
			L.w(PersistentData.class, "saveProduct", e);
		}
	}
	
	public GameProduct getCachedProduct() {
		return getSavedProduct(KEY_GETJAR_CACHED_PRODUCT);
	}

	/**
	 * Returns null when the key is absent, when decoding fails, or when the decoded object is not
	 * a GameProduct; all failures are logged and none are rethrown.
	 */
	public GameProduct getSavedProduct(String key) {
		GameProduct product = null;
		if (mPrefs.contains(key)) {
			try {
				product = (GameProduct) Base64.decodeToObject(mPrefs.getString(key, null));
			} catch (Exception e) {
				L.w(PersistentData.class, "getSavedProduct");
				product = null;
			}
		}
		return product;
	}
	
	
	public void deleteCachedProduct() {
		deleteSavedProduct(KEY_GETJAR_CACHED_PRODUCT);
	}
	
	/**
	 * Removing a key that is not present leaves the file unchanged.
	 */
	public void deleteSavedProduct(String key) {
		mPrefs.edit().remove(key).commit();
	}
	
	/**
	 * Only drops references; the data already committed stays in the file and is read again by the
	 * next instance.
	 */
	public void close() {
		mInstance = null;
		mPrefs = null;
	}
	
}
