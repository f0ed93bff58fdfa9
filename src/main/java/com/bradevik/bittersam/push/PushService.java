/*
 * Handles GCM broadcasts handed over by PushReceiver. Regular messages with an "mp_message" extra
 * become a notification that opens MainActivity. Send errors, deletion notices, messages without
 * that key and empty extras post nothing. The receiver's wake lock is released at the end of every
 * call, whatever the message type.
 */
package com.bradevik.bittersam.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

public class PushService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    public PushService() {
        super("PushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all processing, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * produce a notification, send errors and deleted-message
             * notices are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
               
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
            	// Only regular messages reach here; the notification is posted before the message
            	// is logged.
            	sendNotification(extras);
            	L.i(PushService.class, "Received: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle msg) {
        // The manager is fetched again for every message.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent myIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; the extra lets
        // MainActivity know it was opened from a push.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra(MainActivity.KEY_STARTED_FROM_PUSH, true);
        
        // With request code 0 and no flags, a matching existing PendingIntent is reused as it is;
        // its extras are the same here anyway.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        		myIntent, 0);

        String message = "";
        // A message without this key is logged and dropped, and no notification is posted.
        if (!msg.containsKey("mp_message")) {
        	L.w(PushService.class, "empty message body, notification aborted. Received: " + msg.toString());
        }
        else {
	        message = msg.getString("mp_message");
	        
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	        	.setSmallIcon(R.drawable.gcm_icon)
	        	.setContentTitle(getText(R.string.app_name))
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))   
		        .setContentText(message);
	
	        builder.setContentIntent(contentIntent);
	        
	        Notification notif = builder.build();
	        // Auto-cancel removes the notification when it is tapped; alert-once avoids replaying
	        // sound or vibration when it is updated.
	        notif.flags |= Notification.FLAG_AUTO_CANCEL;
	        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
	        // The fixed ID 1 makes each new message replace the previous notification instead of
	        // adding another.
	        mNotificationManager.notify(NOTIFICATION_ID, notif);
        }
    }
}
