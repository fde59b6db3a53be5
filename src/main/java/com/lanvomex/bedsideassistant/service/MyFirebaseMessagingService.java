/*
 * Handles push messages and token refreshes for the app. When the user is logged in according to
 * the shared preferences, each data message becomes a high-importance notification whose tap opens
 * SplashScreenActivity with a to_activity extra of NotificationsActivity. Half a second after
 * posting, notification_count in the same preferences is updated. A refreshed token is subscribed
 * to the allUsers topic and saved, and a logged-in user is told to restart.
 */
package com.lanvomex.bedsideassistant.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvomex.bedsideassistant.R;
import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    /**
     * Both entry points assign this field before using it, and the delayed count runnable reads it
     * later.
     */
    public SharedPreferences preferences;


    @Override
    public void onNewToken(String token)
    {

        Log.d("mmmm", "Refreshed token: " + token);
        FirebaseMessaging.getInstance().subscribeToTopic("allUsers"); //all the apk client will subscribe this

        saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {

            Log.d("mmmm", "message received");

            preferences = this.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
            if (preferences.getBoolean("is_logged_in", false))
            {
                Log.d("mmmm", remoteMessage.toString());

                // Title and message come from the data payload, not from a notification payload,
                // and are null when the key is missing.
                String title = remoteMessage.getData().get("title"); //payload data title
                String message = remoteMessage.getData().get("message"); //payload data message

                Log.d("mmmm", title);
                Log.d("mmmm", message);

                Intent intent = new Intent(this, SplashScreenActivity.class);
                intent.putExtra("to_activity", "NotificationsActivity");
                String CHANNEL_ID = "admin_channel";
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                // Notification channels exist only from Android O; creating a channel with an id
                // that already exists does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(
                            CHANNEL_ID,
                            "New notification",
                            notificationImportance);
                    notificationChannel.setDescription("Device to device notification");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);

                    if (notificationManager != null)
                        notificationManager.createNotificationChannel(notificationChannel);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher_round);
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                notificationBuilder
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSound)
                        .setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    notificationBuilder.setColor(getResources().getColor(R.color.colorPrimaryDark));

                if (notificationManager != null)
                {
                    // Each message gets its own id, so notifications stack and the active count below counts them.
                    notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

                    //set notification count

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // From Android M the count becomes the number of this app's active
                            // notifications and replaces the stored value; earlier versions add
                            // one to the stored value. The 500 ms delay runs this after the notify
                            // call above.
                            int notificationCount = preferences.getInt("notification_count", 0);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                notificationCount = notificationManager.getActiveNotifications().length;
                            else
                                notificationCount = notificationCount + 1;

                            // commit writes at once and returns whether it succeeded, which is
                            // logged.
                            if (preferences.edit().putInt("notification_count", notificationCount).commit())
                                Log.d("mmmm", "SP_NOTIFICATION_COUNT updated");
                            Log.d("mmmm", "count:" + notificationCount);
                            Log.d("mmmm", "SP_NOTIFICATION_COUNT:" + preferences.getInt("notification_count", 0));
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void saveToken(String token)
    {
        preferences = this.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);


        // The token and the token_updated flag are written in one edit; apply saves them in the
        // background, while the in-memory values are visible to reads at once.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("token", token);

        editor.putBoolean("token_updated", false);

        editor.apply();
        // The restart notice is only shown to a logged-in user; when nobody is logged in the token
        // is stored silently.
        if(preferences.getBoolean("is_logged_in",false))
        {
            // A service has no window for a dialog: the notice goes out as a toast on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                    "You need to restart the application to apply new changes.", Toast.LENGTH_LONG).show());
        }

    }


}
