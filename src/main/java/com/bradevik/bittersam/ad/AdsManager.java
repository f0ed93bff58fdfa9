/*
 * Wraps two ad SDKs for the main activity: Chartboost shows interstitials and a "more apps" page,
 * and AdColony plays rewarded video. from() lazily creates one shared instance, and the activity
 * is kept in a static field. The activity's lifecycle calls must be forwarded here (onCreate,
 * onStart, onStop, onPause, onResume, then close) so both SDKs are configured, started and torn
 * down in step. AdColony reports zone availability through onAdColonyAdAvailabilityChange, which
 * sets a static flag. showVideoAdForReward reads that flag to choose between playing a video and
 * reporting that no ad is available.
 */
package com.bradevik.bittersam.ad;

import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

public class AdsManager implements AdColonyAdAvailabilityListener
{
	public interface AdRewardEvent
	{
		// adNotAvailable is true when no video ad was available to play.
		void onAdPlayAttempt(
				boolean adShown,
				boolean adNotAvailable,
				String source,
				String reason);
	}

	private static final String INTERSTITIAL_PROVIDER_CHARTBOOST = "chartboost";

	/**
	 * Static so the static showVideoAdForReward can build its toast. It is set by the constructor
	 * and cleared by close, so it must be non-null whenever a reward is requested with no video
	 * available.
	 */
	private static MainActivity mMainActivity = null;
	/**
	 * Holds only the most recent listener. Each showVideoAdForReward call replaces it, so a video
	 * still playing from an earlier call reports to the newest listener.
	 */
	private static AdRewardEvent mListener = null;
	/**
	 * Stays null until startChartboost runs, and stays null on Chan configurations, which is why
	 * every Chartboost call checks it first.
	 */
	private Chartboost mChartboost = null;
	private String mInterstitialProvider;
	/**
	 * Read by the Chartboost delegate for both interstitials and the more-apps page. It is reset
	 * to true by the constructor and by onCreate.
	 */
	private volatile boolean mShouldDisplayInterstitial = true;
	/**
	 * Written only by the AdColony availability callback. It starts false, so a reward request
	 * made before the first report takes the no-video path.
	 */
	private static volatile boolean isAdColonyAdAvailable = false;

	private final static String VIDEO_AD_UNIT_ID = "YOUR_ADCOLONY_ZONE_ID";
	private final static String ADCOLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";

	private static AdsManager mInstance = null;
	private AdsManager(MainActivity activity)
	{
		mMainActivity = activity;

		// An empty stored value falls back to Chartboost.
		if(PersistentData.from(activity).getInterstitialProvider().isEmpty())
		{
			mInterstitialProvider = INTERSTITIAL_PROVIDER_CHARTBOOST;
		}
		else
		{
			mInterstitialProvider = PersistentData.from(activity).getInterstitialProvider();
		}

		mShouldDisplayInterstitial = true;
	}

	/**
	 * The activity argument is used only when no instance exists. Later calls return the existing
	 * manager even if given another activity, until close clears it.
	 */
	public static AdsManager from(MainActivity activity)
	{
		if(mInstance == null)
			mInstance = new AdsManager(activity);

		return mInstance;
	}

	public void showInterstitial(final String source, final String reason)
	{
		// Only the Chartboost provider is handled, so any other stored provider value makes this
		// call do nothing.
		if(mInterstitialProvider.equals(INTERSTITIAL_PROVIDER_CHARTBOOST) && mChartboost != null)
			mChartboost.showInterstitial();

	}

	public void showMoreApps()
	{
		if(mChartboost != null)
			mChartboost.showMoreApps();
	}

	/**
	 * The listener is called once in either branch. With a video available, it is called when the
	 * attempt finishes, with whether the ad was shown. With no video, it is called at once with
	 * adShown false and adNotAvailable true.
	 */
	public static void showVideoAdForReward(
			final String source,
			final String reason,
			AdRewardEvent listener)
	{
		mListener = listener;
		if(isAdColonyAdAvailable)
		{
			AdColonyVideoAd ad =
					new AdColonyVideoAd(VIDEO_AD_UNIT_ID).withListener(new AdColonyAdListener()
					{
						@Override
						public void onAdColonyAdAttemptFinished(AdColonyAd colonyAd)
						{
							if(mListener != null)
								mListener.onAdPlayAttempt(colonyAd.shown(), false, source, reason);
						}

						@Override
						public void onAdColonyAdStarted(AdColonyAd colonyAd)
						{
							L.i(AdsManager.class, "Ad Colony - completed view");
						}
					});
			ad.show();
		}
		else
		{
			// No ads are available. Inform the caller...
			if(mListener != null)
				mListener.onAdPlayAttempt(false, true, source, reason);

			// The "no inventory" toast is skipped when the reason is "level_passed"; the listener
			// is still notified.
			if(!reason.equals("level_passed"))
			{
				Toast.makeText(
						mMainActivity,
						mMainActivity.getText(R.string.ad_video_no_inventory_msg),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void setShouldDisplayInterstitial(boolean set)
	{
		mShouldDisplayInterstitial = set;
	}

	public void onCreate()
	{
		// AdColony is configured before Chartboost. Chartboost setup returns early on Chan
		// configurations, so AdColony is always started.
		mShouldDisplayInterstitial = true;

		startAdColony();
		startChartboost();
	}

	public void onStart()
	{
		if(mChartboost != null)
		{
			mChartboost.onStart(mMainActivity);
			mChartboost.startSession();
		}
	}

	public void onStop()
	{
		if(mChartboost != null)
			mChartboost.onStop(mMainActivity);
	}

	public void onPause()
	{
		AdColony.pause();
	}

	public void onResume()
	{
		AdColony.resume(mMainActivity);
	}

	/**
	 * Clearing mInstance makes the next from() build a fresh manager bound to the new activity.
	 * isAdColonyAdAvailable is static and keeps its last value.
	 */
	public void close()
	{
		if(mChartboost != null)
			mChartboost.onDestroy(mMainActivity);
		AdColony.removeAdAvailabilityListener(this);

		mMainActivity = null;
		mInstance = null;
	}

	public boolean onBackPressedBegin()
	{
		// Returns true only when Chartboost exists and consumed the back press. It returns false
		// when Chartboost was never started.
		return ((mChartboost != null) && mChartboost.onBackPressed());
	}

	public void onBackPressedEnd()
	{
	}
	
	public void setInterstitialProvider(String interstitialProvider)
	{
		// Only persists the value. mInterstitialProvider is unchanged, so the new provider applies
		// once a new instance is constructed.
		PersistentData.from(mMainActivity).setInterstitialProvider(interstitialProvider);
	}

	//============================================================================
	// AdColonyAdAvailabilityListener
	//============================================================================
	@Override
	public void onAdColonyAdAvailabilityChange(boolean avail, String zone)
	{
		// The zone argument is ignored, since only one video zone is configured.
		isAdColonyAdAvailable = avail;
	}

	//============================================================================
	private void startChartboost()
	{
		// Chartboost is not started on 'Chan' configurations.
		if(Configs.isChan())
			return;

		final String APP_ID = "YOUR_CHARTBOOST_APP_ID";
		final String APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
		// Configure Chartboost
		mChartboost = Chartboost.sharedChartboost();
		mChartboost.onCreate(mMainActivity, APP_ID, APP_SIGNATURE, new ChartboostDelegate()
		{
			@Override
			public boolean shouldRequestInterstitialsInFirstSession()
			{
				// No interstitials are requested in the first session, while later requests are
				// always allowed.
				return false;
			}

			@Override
			public boolean shouldRequestInterstitial(String location)
			{
				return true;
			}

			@Override
			public boolean shouldDisplayMoreApps()
			{
				return mShouldDisplayInterstitial;
			}

			@Override
			public boolean shouldDisplayLoadingViewForMoreApps()
			{
				return true;
			}

			@Override
			public boolean shouldDisplayInterstitial(String location)
			{
				return mShouldDisplayInterstitial;
			}

			@Override
			public boolean shouldRequestMoreApps()
			{
				return true;
			}

			@Override
			public void didShowMoreApps()
			{
				L.d(AdsManager.class, "didShowMoreApps");
			}

			@Override
			public void didShowInterstitial(String location)
			{
				L.d(AdsManager.class, "didShowInterstitial, param: " + location);
			}

			@Override
			public void didFailToLoadUrl(String location)
			{
				L.d(AdsManager.class, "didFailToLoadUrl, param: " + location);
			}

			@Override
			public void didFailToLoadMoreApps()
			{
				L.d(AdsManager.class, "didFailToLoadMoreApps");
			}

			@Override
			public void didFailToLoadInterstitial(String location)
			{
				L.d(AdsManager.class, "didFailToLoadInterstitial, param: " + location);
			}

			@Override
			public void didDismissMoreApps()
			{
				L.d(AdsManager.class, "didDismissMoreApps");
			}

			@Override
			public void didDismissInterstitial(String location)
			{
				L.d(AdsManager.class, "didDismissInterstitial");
			}

			@Override
			public void didCloseMoreApps()
			{
				L.d(AdsManager.class, "didCloseMoreApps");
			}

			@Override
			public void didCloseInterstitial(String location)
			{
				L.d(AdsManager.class, "didCloseInterstitial, param: " + location);
			}

			@Override
			public void didClickMoreApps()
			{
				L.d(AdsManager.class, "didClickMoreApps");
			}

			@Override
			public void didClickInterstitial(String location)
			{
				L.d(AdsManager.class, "didClickInterstitial, param: " + location);
			}

			@Override
			public void didCacheMoreApps()
			{
				L.d(AdsManager.class, "didCacheMoreApps");
			}

			@Override
			public void didCacheInterstitial(String location)
			{
				L.d(AdsManager.class, "didCacheInterstitial, param: " + location);
			}
		});
	}

	private void startAdColony()
	{
		// Registers the single video zone that showVideoAdForReward later plays. The availability
		// listener is added right after, so the flag starts updating once configured.
		AdColony.configure(mMainActivity,
				"version:1.0,store:google",
				ADCOLONY_APP_ID,
				VIDEO_AD_UNIT_ID);

		AdColony.addAdAvailabilityListener(this);
	}


}
