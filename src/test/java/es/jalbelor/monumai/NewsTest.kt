/*
 * Tests NewsActivity, which lists notifications and news from the stub server in two
 * RecyclerViews, and the news item screen reached from it. The first test clicks a notification
 * without a link, then one with a link. It then opens the news item and its image viewer. The
 * second starts with nothing to show, then reloads by calling the listener registered on the
 * SwipeRefreshLayout.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import es.jalbelor.monumai.views.activities.NewsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The news and notifications screen and a news item. */
class NewsTest : AppTest() {

    @Test
    fun listsOpenNotificationDialogAndNewsItem() {
        server.addNotification("Nueva ruta", "Visita guiada", link = "https://project.example/ruta")
        server.addNotification("Aviso", "Sin enlace")
        server.addNews("Catedral", "<p>La entrada</p>", "<p>El texto completo</p>", publishedAt = 1_600_000_000)
        val screen = launch(NewsActivity::class.java)
        val notes = screen.findViewById<RecyclerView>(R.id.notificationList)
        val news = screen.findViewById<RecyclerView>(R.id.newsList)
        // Waits until both lists are filled: two notifications and one news item.
        waitFor("both lists") { notes.childCount == 2 && news.childCount == 1 }
        assertTrue(texts(screen).containsAll(listOf("Aviso", "Nueva ruta", "Catedral")))

        // Row 0 is the notification without a link, although it was added second.
        notes.getChildAt(0).performClick()
        val plain = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(plain.window!!.decorView).contains("Sin enlace"))
        // With no link, the dialog's positive button is hidden.
        assertEquals(View.GONE, plain.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        plain.dismiss()
        notes.getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val web = nextActivity()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://project.example/ruta", web.dataString)

        settle()
        news.getChildAt(0).performClick()
        val item = follow()
        // publishedAt is in seconds; times 1000 gives the milliseconds for Date, so 1_600_000_000
        // becomes 1_600_000_000_000, formatted with the device locale as "dd MMM yyyy".
        val date = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(1_600_000_000_000))
        // Texts are trimmed because text converted from HTML can carry surrounding whitespace.
        assertTrue(texts(item).map { it.trim() }.containsAll(listOf("Catedral", date, "La entrada", "El texto completo")))
        item.findViewById<View>(R.id.newsImage).performClick()
        val viewer = ShadowDialog.getLatestDialog()
        // The image viewer is a plain dialog, not an AlertDialog.
        assertFalse(viewer is AlertDialog)
        assertTrue(viewer.isShowing)
    }

    @Test
    fun emptyPanelThenSwipeRefreshLoadsNews() {
        val screen = launch(NewsActivity::class.java)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.dataSwipeRefresh)
        waitFor("the first load") { !swipe.isRefreshing }
        settle()
        // With nothing loaded, the empty panel is opaque and the news heading hidden.
        assertEquals(1f, screen.findViewById<View>(R.id.noNotifications).alpha)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.newsTitle).visibility)

        server.addNews("Catedral", "La entrada", "El texto")
        // Reads SwipeRefreshLayout's private mListener to get the listener the activity
        // registered, and calls onRefresh as a swipe would; calling it directly skips the layout's
        // own state change, so isRefreshing being true afterwards shows the screen set it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(swipe.isRefreshing)
        waitFor("the refreshed news") { !swipe.isRefreshing }
        settle()
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.newsList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.newsTitle).visibility)
        // After the reload, the single news item is listed, its heading shown and the content
        // opaque.
        assertEquals(1f, screen.findViewById<View>(R.id.nestedScrollView).alpha)
    }
}
