/*
 * Turns Firebase Cloud Messaging pushes into an app-wide broadcast and a system notification, and
 * records new registration tokens. Every received message first sends the UPDATE broadcast built
 * in onCreate, so onCreate must run before onMessageReceived. The title and text come from the
 * notification payload when it has either one, and otherwise from the data map. Tapping the
 * notification opens NewsActivity while MainActivity.opened is true, and otherwise starts
 * MainActivity flagged as coming from a notification. onNewToken subscribes to the "news" topic
 * and stores the token in the custom preferences.
 */
package es.jalbelor.monumai.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.PreferencesManager.Properties
import es.jalbelor.monumai.utils.SharedKeys
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.NewsActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Fetched on the first sendNotification and reused for later notifications.
     */
    private var notifManager: NotificationManager? = null
    /**
     * Stays null until onCreate builds it; sendBroadcast reuses this one instance for every
     * message.
     */
    private var intent: Intent? = null

    companion object {
        /**
         * Action string of the broadcast sent on every received message.
         */
        const val UPDATE_DATA = "UPDATE"
    }

    override fun onCreate() {
        intent = Intent(UPDATE_DATA)
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Util.print("onMessageReceived notif title " + remoteMessage.getNotification()?.getTitle())
        Util.print("onMessageReceived notif body " + remoteMessage.getNotification()?.getBody())
        val data = remoteMessage.data
        Util.print("onMessageReceived data $data")

        // Sent before any notification is built, so listeners are told even when the message
        // carries no title or text.
        sendBroadcast(intent)

        // Either field is enough to pick the notification payload: a title of "A" with no body
        // posts ("A", null). Only when both are null or empty are the data keys "title" and "text"
        // used, and those may also be missing.
        if (!remoteMessage.notification?.title.isNullOrEmpty() || !remoteMessage.notification?.body.isNullOrEmpty()) {
            sendNotification(remoteMessage.notification?.title, remoteMessage.notification?.body)
        } else {
            sendNotification(data["title"], data["text"])
        }

    }

    /**
     * Called when a new FCM token is generated.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Util.print("Refreshed token: $token")

        FirebaseApp.initializeApp(this)

        val firebaseMessaging: FirebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.subscribeToTopic("news")
        // The custom store must be initialized first; until then its editor is null and the set
        // below would write nothing.
        PreferencesManager.initializeFrom(this)
        PreferencesManager.custom.set(Properties.FCM_TOKEN, token)
        sendRegistrationToServer(token)

        // Reads the token back, with "" as the default if nothing was stored.
        Util.print("onNewToken ${PreferencesManager.custom[Properties.FCM_TOKEN, ""]}")
    }

    private fun sendNotification(title: String?, message: String?) {
        val intent: Intent
        // Inside the app, the tap goes straight to the news screen; otherwise MainActivity is
        // launched like a launcher start, with the NOTIFICATION extra set to true.
        if (MainActivity.opened) {
            intent = Intent(this, NewsActivity::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java);
            intent.putExtra(SharedKeys.NOTIFICATION, true)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
        }


        // If the target activity is already in the task, the activities above it are finished, so
        // it comes to the front instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 0 is shared by every notification, so the intent is updated, not used up
        // by the first tap; Android 12 and later require it to be marked immutable.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (notifManager == null) {
            notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        val builder: NotificationCompat.Builder
        // This channel id has to match the one created below, or the notification is not shown on
        // Android 8 and later.
        builder = NotificationCompat.Builder(this, "mounumai_notification")


        builder.setContentTitle(title)
            .setSmallIcon(R.drawable.monumai_icon)  // required
            .setContentText(message)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .
            setContentIntent(
                pendingIntent
            )
            .setTicker(message)


        var channelId = "mounumai_notification"
        // From Android 8 on, the channel's importance sets how prominent the notification is, and
        // the channel is created only if it does not exist yet. Older versions take the priority
        // from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            if (notifManager?.getNotificationChannel(channelId) == null) {
                val notificationChannel = NotificationChannel(channelId, "package_channel", importance)
                notificationChannel.description = "package_channel"
                notificationChannel.enableVibration(true)
                notificationChannel.lightColor = Color.GREEN
                notifManager?.createNotificationChannel(notificationChannel)
            }
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        val notification =
            builder.build()

        // Each notification gets its own id from the clock, so a new one replaces none still showing.
        val notificationId = System.currentTimeMillis().toInt()

        notifManager?.notify(notificationId, notification)
    }

    /**
     * Hook for sending the token to a server; currently does nothing.
     */
    private fun sendRegistrationToServer(token: String) {
    }
}
