/*
 * Covers MainActivity: the unread-notification badge and the toolbar menu, bottom navigation and
 * the tab it remembers, the exit confirmation, and the home info cards. SubsectionActivity's cards
 * and art-style links are covered too. Tests that must stop and restart MainActivity build it with
 * Robolectric.buildActivity to keep its controller; the others use launch. Stored preferences such
 * as LATEST_NOTIFICATION and SELECTED_ITEM are set directly, to steer what MainActivity shows on
 * start.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.PreferencesManager.Properties
import es.jalbelor.monumai.views.activities.AboutUsActivity
import es.jalbelor.monumai.views.activities.ArtStyleActivity
import es.jalbelor.monumai.views.activities.FavoriteArtProportionsActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.NewsActivity
import es.jalbelor.monumai.views.activities.ProfileActivity
import es.jalbelor.monumai.views.activities.SubsectionActivity
import es.jalbelor.monumai.views.activities.TutorialActivity
import es.jalbelor.monumai.views.fragments.UserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** The main screen, its home tab and the "MonuMAI es" subsection. */
class MainTest : AppTest() {

    /** A signed-in user who has already seen every first-run tip. */
    fun userWithoutTips() = signedIn().apply {
        tutorialNewMonuMAIs = true; tutorialLatestMonuMAIs = true; tutorialQuiz = true
        tutorialProfile = true; tutorialMyMonuMAIS = true; tutorialRating = true; tutorialProportions = true
        save()
    }

    /**
     * Null for intents with no component, such as the implicit ACTION_VIEW of the fourth info
     * card.
     */
    fun opened(intent: Intent) = intent.component?.className

    /**
     * Clicks the item's view inside the navigation bar, as a real tap would, then settles.
     */
    fun tab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun homeMenuCountsUnreadNotificationsAndOpensNewsAndAbout() {
        userWithoutTips()
        (1..3).forEach { server.addNotification("Aviso $it", "Texto $it") }
        // With three notifications and LATEST_NOTIFICATION set to 1, the badge must read "2", so
        // one counts as already read.
        PreferencesManager.custom.set(Properties.LATEST_NOTIFICATION, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        settle()
        // Safe calls let the lambda be polled before the notification view exists.
        val badge = { main.notificationRootView?.findViewById<View>(R.id.notificationCountContainer)?.visibility }
        waitFor("the unread badge") { badge() == View.VISIBLE }
        assertEquals("2", main.notificationRootView!!.findViewById<TextView>(R.id.notificationsCount).text.toString())

        shadowOf(main).clickMenuItem(R.id.menu_item_about)
        assertEquals(AboutUsActivity::class.java.name, opened(nextActivity()))
        settle()
        main.notificationRootView!!.performClick()
        assertEquals(NewsActivity::class.java.name, opened(nextActivity()))

        // Back from the news screen, the notifications listed there count as read.
        controller.pause().stop().restart().start().resume()
        settle()
        // The badge is only checked once every notification in ServiceManager.notifications is
        // marked read.
        waitFor("the notifications fetched again") { ServiceManager.notifications.all { it.read } }
        assertEquals(View.GONE, badge())
    }

    @Test
    fun labTabOffersProfileAndIsSelectedAgainOnNextStart() {
        userWithoutTips()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        settle()
        tab(main, R.id.navigation_lab)
        // The lab tab hosts a UserFragment in fragment_container.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment)
        main.profileRootView!!.performClick()
        assertEquals(ProfileActivity::class.java.name, opened(nextActivity()))

        // The first instance is stopped; a fresh launch must read the saved tab and select the lab
        // again.
        controller.pause().stop()
        val again = launch(MainActivity::class.java)
        settle()
        assertEquals(R.id.navigation_lab, again.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment)

        // The photo tab is not restored without a picked image: the lab is shown instead.
        PreferencesManager.custom.set(Properties.SELECTED_ITEM, R.id.navigation_photo)
        // SELECTED_ITEM is navigation_photo here, yet the lab must be selected.
        val third = launch(MainActivity::class.java)
        settle()
        assertEquals(R.id.navigation_lab, third.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun backAsksBeforeLeaving() {
        userWithoutTips()
        val main = launch(MainActivity::class.java)
        settle()
        // Back shows an AlertDialog: its neutral button keeps the activity, its positive button
        // finishes it.
        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun homeShowsLatestMonumaisAndInfoCardsOpenTheirScreens() {
        val user = userWithoutTips()
        // Two pictures for a gallery row with three slots.
        server.addPicture(StubServer.sampleImage(1), user.serverID)
        server.addPicture(StubServer.sampleImage(2), user.serverID)
        val main = launch(MainActivity::class.java)
        settle()
        val news = main.findViewById<RecyclerView>(R.id.news_list)
        waitFor("the latest MonuMAIs") { settle(1); news.childCount > 0 }
        val gallery = news.getChildAt(0).findViewById<ViewGroup>(R.id.imageGallery)
        // Two filled slots are visible and the third, with nothing to show, is GONE.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (0..2).map { gallery.getChildAt(it).visibility })
        assertTrue(texts(gallery).let { it.size == 2 && it.all { caption -> caption.endsWith("@ana") } })

        val cards = main.findViewById<RecyclerView>(R.id.info_list)
        // Four cards: the first three open the listed activities in order and the fourth opens a
        // web page.
        assertEquals(4, cards.childCount)
        val screens = listOf(FavoriteArtProportionsActivity::class.java, SubsectionActivity::class.java, TutorialActivity::class.java)
        screens.forEachIndexed { i, screen ->
            cards.getChildAt(i).performClick()
            val intent = nextActivity()
            assertEquals(screen.name, opened(intent))
            // The tutorial card asks TutorialActivity to skip to its end.
            if (screen == TutorialActivity::class.java) assertTrue(intent.getBooleanExtra("skipToFinish", false))
            settle()
        }
        cards.getChildAt(3).performClick()
        val web = nextActivity()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://project.example"), web.data)
        // The extra that Custom Tabs adds to its intent shows the page opens as a custom tab.
        assertTrue(web.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun subsectionCardsOpenTextsAndArtListsTheStyles() {
        // Launched on its own, with no signed-in user.
        val subsection = launch(SubsectionActivity::class.java)
        settle()
        val cards = subsection.findViewById<RecyclerView>(R.id.info_list)
        assertEquals(listOf("Arte", "Matemáticas", "Inteligencia Artificial", "Ciencia Ciudadana"),
            (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.info_text_view).text.toString() })

        cards.getChildAt(1).performClick()
        val maths = follow()
        assertTrue(maths.findViewById<TextView>(R.id.contents).text.isNotBlank())
        // The maths text has no links, so links_layout is hidden.
        assertEquals(View.GONE, maths.findViewById<View>(R.id.links_layout).visibility)
        settle()

        cards.getChildAt(0).performClick()
        val art = follow()
        settle()
        val links = art.findViewById<ViewGroup>(R.id.links_layout)
        // A heading comes first, then the six styles, so child 2 is GOTICO.
        assertEquals(listOf("Estilos artísticos", "MUSULMAN", "GOTICO", "MUDEJAR", "RENACENTISTA", "BARROCO", "NEOCLASICO"), texts(links))
        links.getChildAt(2).performClick()
        val gothic = nextActivity()
        assertEquals(ArtStyleActivity::class.java.name, opened(gothic))
        assertEquals("GOTICO", gothic.getStringExtra(ArtStyleActivity.ARG_NAME))
        // The raw HTML for the gothic style, read as UTF-8 and run through fromHtml in legacy
        // mode, must equal the plain text passed as ARG_CONTENTS.
        val raw = app.resources.openRawResource(R.raw.gotico).reader(Charsets.UTF_8).readText()
        assertEquals(HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), gothic.getStringExtra(ArtStyleActivity.ARG_CONTENTS))
        // Clicking one style starts exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
