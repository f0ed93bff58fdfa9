/*
 * Wraps several ad networks behind one singleton tied to the activity. Interstitials come from
 * Chartboost or RevMob, depending on a provider name read from PersistentData at construction.
 * There is also a Chartboost more-apps page, and rewarded videos come from Vungle with AdColony as
 * fallback. The owning activity is expected to call onCreate before any show method, then forward
 * its lifecycle calls and back presses, and finally call close; show calls made before onCreate do
 * nothing because the SDK handles are still null. mShouldDisplayInterstitial is shared with
 * Chartboost's delegate and the RevMob listener, which consult it when an ad is about to display
 * or has just displayed.
 */
package com.bradevik.bittersam.manager;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.fullscreen.RevMobFullscreen;
import com.vungle.sdk.VunglePub;

public class AdsManager implements AdColonyAdAvailabilityListener {
	/**
	 * Provider names compared with the stored value; any other stored value makes showInterstitial
	 * do nothing.
	 */
	private static final String INTERSTITIAL_PROVIDER_CHARTBOOST = "chartboost";
	private static final String INTERSTITIAL_PROVIDER_REVMOB = "revmob";
	
	private MainActivity mMainActivity = null;
	
	
	private Chartboost mChartboost = null;
	private RevMob mRevmob = null;
	private RevMobFullscreen mRevMobFullscreen;
	
	/**
	 * Read by SDK callbacks that may run on other threads, hence volatile; false suppresses
	 * Chartboost interstitials and more-apps, and hides a RevMob ad once it appears.
	 */
	private volatile boolean mShouldDisplayInterstitial = true;
	
	/**
	 * Static so the anonymous Vungle and AdColony listeners can reach the current listener; each
	 * showVideoAdForReward call replaces it.
	 */
	private static AdRewardEvent mListener = null;
	/**
	 * Updated only by onAdColonyAdAvailabilityChange, which AdColony calls after onCreate
	 * registers this object; it stays false until then, so the AdColony path is skipped.
	 */
	private static volatile boolean isAdColonyAdAvailable = false;
	
	private static AdsManager mInstance = null;
	private String mInterstitialProvider;
	
	private AdsManager(MainActivity activity) {
		mMainActivity = activity;
		
		// The provider is read only here; later calls to setInterstitialProvider do not change
		// this instance.
		if (PersistentData.from(activity).getInterstitialProvider().isEmpty()) {
			//without a stored provider the interstitial is ALWAYS revmob
			mInterstitialProvider = INTERSTITIAL_PROVIDER_REVMOB;
		} else {
			mInterstitialProvider = PersistentData.from(activity).getInterstitialProvider();
		}
		
		mShouldDisplayInterstitial = true;
	}
	
	/**
	 * The activity is used only when no instance exists; later calls return the existing instance
	 * whatever activity is passed, until close clears it.
	 */
	public static AdsManager from (MainActivity activity) {
		if (mInstance == null) {
			mInstance = new AdsManager(activity);
		}
		return mInstance;
	}
	
	/**
	 * Dispatches on the provider chosen at construction; nothing happens if onCreate has not yet
	 * created the matching SDK handle.
	 */
	public void showInterstitial() {
		if (mInterstitialProvider.equals(INTERSTITIAL_PROVIDER_CHARTBOOST)){
			if (mChartboost != null){
				mChartboost.showInterstitial();
			}
		} else if (mInterstitialProvider.equals(INTERSTITIAL_PROVIDER_REVMOB)) {
			if (mRevmob != null) {
				showRevMobAd();
			}
		}
	}
	
	public void showMoreApps() {
		if (mChartboost != null) {
			mChartboost.showMoreApps();
		}
	}
	
	/**
	 * Plays a rewarded video from Vungle, or from AdColony if Vungle has none.
	 * 
	 * @param listener notified of the attempt; the second argument is true when no video network had an ad
	 */
	public static void showVideoAdForReward(AdRewardEvent listener) {
		mListener = listener;
		if (VunglePub.isVideoAvailable(false)) {
			VunglePub.EventListener vungleListener = new VunglePub.EventListener(){
			    @Override
			    public void onVungleAdStart() {
			    	L.i(AdsManager.class, "Vungle - ad start");
			    }

			    @Override
			    public void onVungleAdEnd() {
			    	L.i(AdsManager.class, "Vungle - user exited ad");
			    }

			    @Override
			    public void onVungleView( double watchedMillis, double videoLengthMillis ) {
			        // Called each time a video completes. Also delivers information about the video view.
			    	double watchedProgress = watchedMillis / videoLengthMillis;
			    	L.i(AdsManager.class, "Vungle - completed view");
			    	if (mListener != null){
			    		mListener.onAdPlayAttempt(watchedProgress >= 1, false);
			    	}
			    	
			    }
			};
			VunglePub.setEventListener(vungleListener);
			VunglePub.displayAdvert();
		} else {
			// Falls back to AdColony only when its last availability report was positive;
			// otherwise the listener is told synchronously that nothing played.
			if (isAdColonyAdAvailable){
				new AdColonyVideoAd("YOUR_ADCOLONY_ZONE_ID").withListener( new AdColonyAdListener() {
					     @Override
					     public void onAdColonyAdStarted( AdColonyAd ad ) {
					    	 L.i(AdsManager.class, "Ad Colony - completed view");
					     }
					     @Override
					     public void onAdColonyAdAttemptFinished( AdColonyAd ad ) {
					    	 if (mListener != null) {
					    		 // Completion is whatever AdColony reports through shown() for
					    		 // this attempt.
					    		 mListener.onAdPlayAttempt(ad.shown(), false);
					    	 }
					     }
				    }).show();
			} else {
				if (mListener != null){
					mListener.onAdPlayAttempt(false, true);
				}
			}
		}
	}

	public void setShouldDisplayInterstitial(boolean b) {
		mShouldDisplayInterstitial = b;
	}
	
	/**
	 * Creates every SDK handle and re-arms the display gate; showInterstitial, showMoreApps and
	 * onStart act only after this has run.
	 */
	public void onCreate() {
		mShouldDisplayInterstitial = true;
		AdColony.configure(mMainActivity, "version:1.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		// Keeps isAdColonyAdAvailable current through onAdColonyAdAvailabilityChange; close
		// unregisters it.
		AdColony.addAdAvailabilityListener(this);
		VunglePub.init(mMainActivity, "YOUR_VUNGLE_APP_ID");
		mRevmob = RevMob.start(mMainActivity);
		mChartboost = Chartboost.sharedChartboost();
		mChartboost.onCreate(mMainActivity, "YOUR_CHARTBOOST_APP_ID",
				"YOUR_CHARTBOOST_APP_SIGNATURE",
				new ChartboostDelegate() {

					@Override
					public boolean shouldRequestMoreApps() {
						return true;
					}

					@Override
					public boolean shouldRequestInterstitialsInFirstSession() {
						// No interstitials are requested during the first session.
						return false;
					}

					@Override
					public boolean shouldRequestInterstitial(String location) {
						// We'll check ourselves if we really want an interstitial
						// displayed here
						return true;
					}

					@Override
					public boolean shouldDisplayMoreApps() {
						// More-apps shares the interstitial gate, so turning interstitials off
						// also blocks the more-apps page.
						return mShouldDisplayInterstitial;
					}

					@Override
					public boolean shouldDisplayLoadingViewForMoreApps() {
						return true;
					}

					@Override
					public boolean shouldDisplayInterstitial(String location) {
						return mShouldDisplayInterstitial;
					}

					@Override
					public void didShowMoreApps() {
						L.d(AdsManager.class, "didShowMoreApps");
					}

					@Override
					public void didShowInterstitial(String location) {
						L.d(AdsManager.class, "didShowInterstitial, param: " + location);
					}

					@Override
					public void didFailToLoadUrl(String location) {
						L.d(AdsManager.class, "didFailToLoadUrl, param: " + location);
					}

					@Override
					public void didFailToLoadMoreApps() {
						L.d(AdsManager.class, "didFailToLoadMoreApps");
					}

					@Override
					public void didFailToLoadInterstitial(String location) {
						L.d(AdsManager.class, "didFailToLoadInterstitial, param: " + location);
					}

					@Override
					public void didDismissMoreApps() {
						L.d(AdsManager.class, "didDismissMoreApps");
					}

					@Override
					public void didDismissInterstitial(String location) {
						L.d(AdsManager.class, "didDismissInterstitial");
					}

					@Override
					public void didCloseMoreApps() {
						L.d(AdsManager.class, "didCloseMoreApps");
					}

					@Override
					public void didCloseInterstitial(String location) {
						L.d(AdsManager.class,"didCloseInterstitial, param: " + location);
					}

					@Override
					public void didClickMoreApps() {
						L.d(AdsManager.class, "didClickMoreApps");
					}

					@Override
					public void didClickInterstitial(String location) {
						L.d(AdsManager.class, "didClickInterstitial, param: " + location);
					}

					@Override
					public void didCacheMoreApps() {
						L.d(AdsManager.class, "didCacheMoreApps");
					}

					@Override
					public void didCacheInterstitial(String location) {
						L.d(AdsManager.class, "didCacheInterstitial, param: " + location);
					}
				});
	}
	
	/**
	 * Chartboost gets onStart and startSession on each activity start, skipped when onCreate has
	 * not run.
	 */
	public void onStart() {
		if (mChartboost!= null) {
		mChartboost.onStart(mMainActivity);
		mChartboost.startSession();
		}
	}
	
	public void onStop() {
		if (mChartboost != null){
			mChartboost.onStop(mMainActivity);
		}
	}
	
	public void onPause() {
		AdColony.pause();
		VunglePub.onPause();
	}
	
	public void onResume() {
		AdColony.resume(mMainActivity);
		VunglePub.onResume();
	}
	
	/**
	 * Releases Chartboost and the AdColony listener, drops the activity and clears the singleton,
	 * so the next from call builds a fresh instance that rereads the stored provider.
	 */
	public void close() {
		if (mChartboost != null){
			mChartboost.onDestroy(mMainActivity);
		}
		AdColony.removeAdAvailabilityListener(this);
		mMainActivity = null;
		mInstance = null;
	}

	public boolean onBackPressed() {
		// True only when Chartboost consumed the back press; otherwise the caller should handle
		// it.
		return mChartboost != null && mChartboost.onBackPressed();
	}
	
	private void showRevMobAd() {
		// Hides and discards any earlier fullscreen first, so at most one RevMob ad is held.
		hideRevMobAd();
		mRevMobFullscreen = mRevmob.createFullscreen(mMainActivity, new RevMobAdsListener() {
	        public void onRevMobAdReceived() {
	        	L.d(AdsManager.class, "onRevMobAdReceived");
	        }

	        public void onRevMobAdNotReceived(String message) {
	        	L.d(AdsManager.class, "onRevMobAdNotReceived");
	        }

	        public void onRevMobAdDisplayed() {
	        	// The gate may have been turned off while the ad loaded; the ad is then hidden
	        	// right after it appears.
	        	if (!mShouldDisplayInterstitial){
	        		hideRevMobAd();
	        	}
	        	L.d(AdsManager.class, "onRevMobAdDisplayed");
	        }

	        public void onRevMobAdDismiss() {
	        	L.d(AdsManager.class, "onRevMobAdDismiss");
	        }

	        public void onRevMobAdClicked() {
	        	L.d(AdsManager.class, "onRevMobAdClicked");
	        }
	    });
		mRevMobFullscreen.show();
	}
	
	private void hideRevMobAd() {
		if (mRevMobFullscreen != null) {
			mRevMobFullscreen.hide();
			mRevMobFullscreen = null;
		}
	}
	
	/**
	 * Only persists the choice; this instance keeps its provider, and the value takes effect once
	 * close lets a new instance be built.
	 */
	public void setInterstitialProvider(String provider) {
		PersistentData.from(mMainActivity).setInterstitialProvider(provider);
	}
	
	/**
	 * The no-ad case is reported synchronously inside showVideoAdForReward, while other results
	 * arrive later from SDK listener callbacks.
	 */
	public static interface AdRewardEvent {
		void onAdPlayAttempt(boolean isCompleted, boolean isFallback);
	}
	@Override
	public void onAdColonyAdAvailabilityChange(boolean isAvailable, String zone) {
		isAdColonyAdAvailable = isAvailable;
	}
}
