/*
 * Tests push messaging under Robolectric: launching MainActivity must register for GCM, store the
 * registration ID and app version in PersistentData and send the ID to the GameServer as this
 * device's push token. receive() delivers a GCM RECEIVE broadcast to the app, waits until the
 * handling has released its wake lock, and returns the shadow notification manager so tests can
 * check what was posted.
 */
package com.bradevik.bittersam.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.ui.activity.MainActivity;
import com.bradevik.bittersam.util.DeviceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final AppHost host = new AppHost();
	/**
	 * Set only by startRegistersAndSendsTokenToServer; the other tests leave it null and tearDown
	 * skips it.
	 */
	private ActivityController<MainActivity> c;

	@After
	public void tearDown() {
		if (c != null)
			c.pause().stop().destroy();
	}

	@Test
	public void startRegistersAndSendsTokenToServer() throws Exception {
		c = host.launch(null);
		String udid = DeviceID.getID(AppHost.app());
		// registration runs in an AsyncTask on a background executor: wait in real time
		for (int i = 0; i < 500 && AppHost.server().getPushToken(udid) == null; i++) {
			Thread.sleep(10);
			host.settle();
		}
		PersistentData data = PersistentData.from(AppHost.app());
		String id = data.getGCMRegistrationID();
		assertTrue(id.length() > 0);
		assertEquals(Globals.getAppVersion(AppHost.app()), data.getGCMRegisteredAppVersion());
		// The ID saved locally and the push token the GameServer holds for this device must be the
		// same.
		assertEquals(id, AppHost.server().getPushToken(udid));
	}

	private ShadowNotificationManager receive(Intent gcm) throws Exception {
		// Action and category of a GCM delivery addressed to this package, so the app's receiver
		// gets it.
		gcm.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.app().getPackageName());
		AppHost.app().sendBroadcast(gcm);
		host.settle();
		// PushService handles it on its own worker thread and then lets the receiver's wake lock go
		for (int i = 0; i < 500 && (ShadowPowerManager.getLatestWakeLock() == null
				|| ShadowPowerManager.getLatestWakeLock().isHeld()); i++)
			Thread.sleep(10);
		// The wait above lasts up to 500 × 10 ms, about 5 s; this assert fails if no wake lock was
		// ever taken or it is still held after that.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void messagePostsNotificationThatOpensTheGame() throws Exception {
		// The text under "mp_message" becomes the notification text, and sending its content
		// intent must start MainActivity flagged as started from push.
		ShadowNotificationManager nm = receive(new Intent().putExtra("mp_message", "World 3 is waiting"));
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("World 3 is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(MainActivity.KEY_STARTED_FROM_PUSH, false));
	}

	@Test
	public void messageWithoutTextPostsNothing() throws Exception {
		// An intent without "mp_message" is still handled but posts no notification.
		assertEquals(0, receive(new Intent().putExtra("other", "x")).size());
	}
}
