/*
 * Tests the unlock-all-worlds purchase against a billing store that the test itself provides. The
 * package manager resolves the billing bind intent, and binding returns a local Binder whose
 * getBuyIntent answers with a chosen response code. Each test walks the real UI to the world
 * screen and wraps MainActivity's purchase listener so every response code is recorded in order.
 * It then checks the database lock flags together with the rope views. A voucher-redemption intent
 * is also fed in, both as an activity result and at launch, and must leave the worlds as they
 * were.
 */
package com.bradevik.bittersam.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.billing.util.IabHelper;
import com.bradevik.bittersam.billing.util.IabResult;
import com.bradevik.bittersam.billing.util.InAppBillingService;
import com.bradevik.bittersam.billing.util.Purchase;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.ui.activity.MainActivity;
import com.bradevik.bittersam.ui.custom.view.WorldSelectionItemView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final AppHost host = new AppHost();
	/**
	 * This is set by whichever test launches, so tearDown can end that activity.
	 */
	private ActivityController<MainActivity> c;
	/**
	 * Response codes in the order the wrapped listener received them. Each test starts with this
	 * list empty.
	 */
	private final List<Integer> answers = new ArrayList<Integer>();

	@After
	public void tearDown() {
		// Tests that fail before launching leave c null, so there is nothing to tear down.
		if (c != null)
			c.pause().stop().destroy();
	}

	/** A store of the test's own: sells in-app items and answers getBuyIntent with buyResponse. */
	private static void installStore(final int buyResponse) {
		// Without this resolve entry, the bind intent finds no service, which is the situation
		// unlockAllWithoutStoreIsUnpaid relies on.
		Intent bind = new Intent(IabHelper.BILLING_BIND_ACTION).setPackage(IabHelper.BILLING_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = IabHelper.BILLING_PACKAGE;
		info.serviceInfo.name = "TestStore";
		shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(bind, info);
		class Store extends Binder implements InAppBillingService {
			Store() {
				// Attaching under DESCRIPTOR means a local-interface lookup for that descriptor
				// returns this object itself, so billing calls stay in-process.
				attachInterface(this, DESCRIPTOR);
			}

			public IBinder asBinder() {
				return this;
			}

			/**
			 * Answers 0 to every support check, whatever the api level, package or type.
			 */
			public int isBillingSupported(int api, String pkg, String type) {
				return 0;
			}

			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
				Bundle b = new Bundle();
				b.putInt(IabHelper.RESPONSE_CODE, buyResponse);
				// The PendingIntent carries the sku under a test action. FLAG_IMMUTABLE is needed
				// because recent Android versions refuse PendingIntents that give no mutability
				// flag.
				b.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(AppHost.app(), 0,
						new Intent("test.store.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
				return b;
			}
		}
		// Only an intent matching bind gets this Store as its IBinder.
		shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(IabHelper.BILLING_PACKAGE, "TestStore"), new Store());
	}

	/** Launches, reaches the menus, goes down to the world screen and pages to world 1. */
	private MainActivity toWorldOne() throws Exception {
		c = host.launch(null);
		MainActivity a = c.get();
		host.toMenus(a);
		host.advance(1000);
		a.findViewById(R.id.screen_main_play).performClick();
		host.advance(1500);
		ScrollView list = (ScrollView) a.findViewById(R.id.screen_world_selection_list);
		int half = list.getHeight() / 2;
		// Scrolls by half the list's own height, so a 400 px list moves 200 px. After that, only
		// the release of a touch is delivered; no down or move events are sent.
		list.scrollTo(0, list.getScrollY() + half);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		host.advance(1000);
		// The spy goes in only after the world screen is showing and before any unlock click, so
		// the first purchase answer lands in answers.
		spyOnPurchaseListener(a);
		return a;
	}


	/** Wraps MainActivity's purchase listener to see what the billing answers it. */
	private void spyOnPurchaseListener(MainActivity a) throws Exception {
		// The private field is replaced by reflection. The wrapper records the response code
		// first, then forwards both arguments so the app still acts on the result.
		Field f = MainActivity.class.getDeclaredField("mPurchaseFinishedListener");
		f.setAccessible(true);
		final IabHelper.OnIabPurchaseFinishedListener real = (IabHelper.OnIabPurchaseFinishedListener) f.get(a);
		f.set(a, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				answers.add(result.getResponse());
				real.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	private static void assertWorlds(MainActivity a, boolean locked) throws Exception {
		ViewGroup items = (ViewGroup) a.findViewById(R.id.screen_world_item_container);
		// Only worlds 1 to 4 are checked; world 0 is never locked.
		for (int i = 1; i < 5; i++) {
			assertEquals("world " + i, locked, a.getHelper().getWorldByWorldId(i).isLocked());
			// The item for world i sits at child i + 1 of the container. Its rope must be visible
			// exactly when the world is locked.
			View rope = ((WorldSelectionItemView) items.getChildAt(i + 1)).getRopeView();
			assertEquals("rope " + i, locked, rope.getVisibility() == View.VISIBLE);
		}
	}

	private View unlockAllButton(MainActivity a) {
		View button = a.findViewById(R.id.screen_world_selection_unlock_container);
		// Fails the test early if the unlock-all control is not offered on world 1.
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	@Test
	public void unlockAllWithoutStoreIsUnpaid() throws Exception {
		MainActivity a = toWorldOne();
		unlockAllButton(a).performClick();
		host.advance(3000);
		// No store is installed here, so the only answer is 3, no purchase page is sent, and every
		// world stays locked.
		assertEquals("[3]", answers.toString());
		assertNull(shadowOf(a).getLastIntentSenderRequest());
		assertWorlds(a, true);
	}

	private Intent voucher() {
		// Extras that mark the intent as a voucher redemption with token tok-1.
		return new Intent().putExtra("getjar", true).putExtra("getjar.intent.type", "redeem_voucher")
				.putExtra("getjar.voucher_token", "tok-1");
	}

	/** Getjar's redemption runs on the activity's single-thread executor: waits in real time. */
	private void awaitToast() throws Exception {
		// Stops at the first toast, or after 500 rounds of 10 ms real sleep followed by a settle,
		// which is roughly 5 s at most.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			host.settle();
		}
	}

	@Test
	public void paidStoreUnlocksAllWorldsAndLeavesOtherResultsAlone() throws Exception {
		installStore(0);
		MainActivity a = toWorldOne();
		unlockAllButton(a).performClick();
		// A settle without advancing time is enough to send the buy page. The answers list stays
		// empty because nothing has come back from that page yet.
		host.settle();
		ShadowActivity.IntentSenderRequest page = shadowOf(a).getLastIntentSenderRequest();
		assertNotNull(page);
		assertTrue(answers.isEmpty());

		// another result (Getjar's purchase page) goes past IabHelper to the Getjar client
		shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, voucher());
		awaitToast();
		// Redeeming the voucher must fail with this toast and must neither reach the purchase
		// listener nor unlock anything.
		assertEquals("Redeem failed (statusCode:1)", ShadowToast.getTextOfLatestToast());
		assertTrue(answers.isEmpty());
		assertWorlds(a, true);

		// A paid result whose purchase data names the world-unlock product, delivered under the
		// buy page's own request code.
		Intent paid = new Intent().putExtra(IabHelper.RESPONSE_CODE, 0).putExtra(
				IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"" + Configs.getIAPWorldUnlockCode() + "\"}");
		shadowOf(a).callOnActivityResult(page.requestCode, Activity.RESULT_OK, paid);
		host.advance(15000);
		assertEquals("[0]", answers.toString());
		assertWorlds(a, false);
	}

	@Test
	public void alreadyOwnedUnlocksAllWorlds() throws Exception {
		// The store answers 7 to getBuyIntent, and that answer alone is expected to unlock every
		// world without any page result.
		installStore(7);
		MainActivity a = toWorldOne();
		unlockAllButton(a).performClick();
		host.advance(15000);
		assertEquals("[7]", answers.toString());
		assertWorlds(a, false);
	}

	@Test
	public void getjarVoucherIsRedeemedUnpaid() throws Exception {
		// Here the voucher intent starts the activity itself, not an activity result.
		c = host.launch(voucher());
		awaitToast();
		assertEquals("Redeem failed (statusCode:1)", ShadowToast.getTextOfLatestToast());
		host.advance(1000);
		// After the failed redemption, only world 0 is unlocked.
		for (World w : c.get().getHelper().getWorlds())
			assertEquals(w.getWorldId() != 0, w.isLocked());
	}
}
