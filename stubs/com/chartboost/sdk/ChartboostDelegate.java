/*
 * Callbacks through which Chartboost asks whether to request or display interstitials and the
 * more-apps page, and reports what then happened to them.
 */
package com.chartboost.sdk;

/**
 * Stand-in for Chartboost's delegate interface (see Chartboost in this folder): the callbacks
 * the app's ad manager implements.
 */
public interface ChartboostDelegate {

	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	boolean shouldRequestMoreApps();

	boolean shouldDisplayMoreApps();

	boolean shouldDisplayLoadingViewForMoreApps();

	void didShowInterstitial(String location);

	void didShowMoreApps();

	void didFailToLoadUrl(String location);

	void didFailToLoadInterstitial(String location);

	void didFailToLoadMoreApps();

	void didDismissInterstitial(String location);

	void didDismissMoreApps();

	void didCloseInterstitial(String location);

	void didCloseMoreApps();

	void didClickInterstitial(String location);

	void didClickMoreApps();

	void didCacheInterstitial(String location);

	void didCacheMoreApps();
}
