package es.jalbelor.monumai

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import es.jalbelor.monumai.views.activities.ProfileActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** First-run tips, each saving its User flag once seen. */
class TipsTest : AppTest() {

    fun tip(activity: Activity): TapTargetView? {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<TapTargetView>().lastOrNull { it.isVisible }
    }

    /** Taps the middle of the view the showing tip points at, as a user would. */
    fun tapTip(activity: Activity, target: View) {
        settle()
        val tip = tip(activity)
        assertNotNull("a tip on ${activity.javaClass.simpleName}", tip)
        val at = IntArray(2).also { target.getLocationOnScreen(it) }
        val origin = IntArray(2).also { tip!!.getLocationOnScreen(it) }
        val x = at[0] - origin[0] + target.width / 2f
        val y = at[1] - origin[1] + target.height / 2f
        val now = SystemClock.uptimeMillis()
        tip!!.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        tip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** The user as stored, not the one in memory. */
    fun stored(): User {
        User.current = null
        User.loadCurrentUser(app)
        return User.current!!
    }

    @Test
    fun mainTipLeadsThroughHomeTipsThenSavesTheirFlags() {
        val user = signedIn()
        server.addPicture(StubServer.sampleImage(1), user.serverID)
        val main = launch(MainActivity::class.java)
        val news = main.findViewById<RecyclerView>(R.id.news_list)
        waitFor("the latest MonuMAIs") { settle(1); news.childCount > 0 }
        // While a tip shows, back does not ask to leave.
        val dialog = ShadowDialog.getLatestDialog()
        main.onBackPressed()
        assertSame(dialog, ShadowDialog.getLatestDialog())

        tapTip(main, main.findViewById(R.id.button_launch_photo))
        tapTip(main, news.getChildAt(0).findViewById(R.id.firstMonuMAI))
        assertFalse(stored().tutorialQuiz)
        tapTip(main, main.findViewById<RecyclerView>(R.id.info_list).getChildAt(0))
        assertNull(tip(main))
        assertFalse(main.tutorialRunning)
        with(stored()) { assertTrue(tutorialNewMonuMAIs && tutorialLatestMonuMAIs && tutorialQuiz) }
    }

    @Test
    fun withoutPicturesHomeTipGoesStraightToTheInfoCard() {
        signedIn()
        val main = launch(MainActivity::class.java)
        settle()
        tapTip(main, main.findViewById(R.id.button_launch_photo))
        tapTip(main, main.findViewById<RecyclerView>(R.id.info_list).getChildAt(0))
        with(stored()) { assertTrue(tutorialNewMonuMAIs && tutorialLatestMonuMAIs && tutorialQuiz) }
    }

    @Test
    fun labTipsShowProfileThenOwnPictures() {
        signedIn().apply { tutorialNewMonuMAIs = true; save() }
        val main = launch(MainActivity::class.java)
        settle()
        main.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(R.id.navigation_lab).performClick()
        settle()
        tapTip(main, main.profileRootView!!.findViewById(R.id.profileIcon))
        assertFalse(stored().tutorialProfile)
        tapTip(main, main.findViewById(R.id.title))
        assertNull(tip(main))
        with(stored()) { assertTrue(tutorialProfile && tutorialMyMonuMAIS) }
    }

    @Test
    fun profileAndPictureDetailTipsAreShownOnce() {
        val user = signedIn()
        val profile = launch(ProfileActivity::class.java)
        tapTip(profile, profile.findViewById(R.id.profileLevelContainer))
        assertTrue(stored().tutorialRating)
        val again = launch(ProfileActivity::class.java)
        settle()
        assertNull(tip(again))

        server.addPicture(StubServer.sampleImage(3), user.serverID)
        var item: PictureItem? = null
        ServiceManager.getPictures("", true, false, again) { item = it?.pictureItems?.first() }
        waitFor("the picture") { item != null }
        val intent = Intent(app, PhotoPreviewActivity::class.java)
            .putExtra("item", item).putExtra("isDetailed", true).putExtra("isCurrentUserItem", true)
        val detail = launch(PhotoPreviewActivity::class.java, intent)
        tapTip(detail, detail.findViewById(R.id.proportionsButton))
        assertTrue(stored().tutorialProportions)
    }
}
