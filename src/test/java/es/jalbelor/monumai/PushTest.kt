/*
 * Feeds RemoteMessages built from string bundles into the messaging service. It checks the
 * broadcast, the posted notification and where tapping it leads, then that a new token is stored
 * and a news subscription queued. The content intent depends on MainActivity.opened: before it is
 * set, the notification targets MainActivity; after, NewsActivity. The first intent is kept and
 * launched later to show MainActivity passing on to the news.
 */
package es.jalbelor.monumai

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import es.jalbelor.monumai.services.MyFirebaseMessagingService
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.NewsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages. */
class PushTest : AppTest() {

    /**
     * Each pair becomes a string extra of the bundle the RemoteMessage wraps.
     */
    private fun message(vararg keys: Pair<String, String>) =
        RemoteMessage(Bundle().apply { keys.forEach { putString(it.first, it.second) } })

    private fun posted(): Notification {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Takes the single posted notification and cancels all, so the next call sees only the
        // newer one.
        return shadowOf(manager).allNotifications.single().also { manager.cancelAll() }
    }

    @Test
    fun messageBroadcastsAndNotifiesOpeningMainOrNews() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.notification.title" to "Nueva ruta",
            "gcm.notification.body" to "Visita guiada"))
        // The first message leads to exactly one broadcast, with action UPDATE_DATA.
        assertEquals(listOf(MyFirebaseMessagingService.UPDATE_DATA), shadowOf(app).broadcastIntents.map { it.action })
        val closed = posted()
        assertEquals("Nueva ruta", closed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Visita guiada", closed.extras.getString(Notification.EXTRA_TEXT))
        val target = shadowOf(closed.contentIntent).savedIntent

        MainActivity.opened = true
        // Plain title and text keys, without the notification keys above, still give the
        // notification its title and text.
        service.onMessageReceived(message("title" to "Aviso", "text" to "Sin enlace"))
        val open = posted()
        assertEquals("Aviso", open.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NewsActivity::class.java.name, shadowOf(open.contentIntent).savedIntent.component!!.className)

        // Tapping the first one starts the app's main screen, which goes on to the news.
        signedIn().apply { tutorialNewMonuMAIs = true; save() }
        ViewUtils.resetPreventTime()
        settle()
        assertEquals(MainActivity::class.java.name, target.component!!.className)
        // Launching MainActivity with the kept intent makes it start NewsActivity next.
        launch(MainActivity::class.java, target)
        assertEquals(NewsActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun newTokenIsStoredAndSubscribesToNews() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        // The token is stored under FCM_TOKEN in the app's preferences.
        assertEquals("token-1", PreferencesManager.custom[PreferencesManager.Properties.FCM_TOKEN, ""])
        // The messaging library queues the subscription here until it can reach its servers.
        val topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        waitFor("the news subscription") { topics.getString("topic_operation_queue", "")!!.contains("S!news") }
    }
}
