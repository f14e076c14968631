/*
 * Opens the photo proportions screen on a picture fetched from the stub server, drives its crop
 * overlay and toolbar menu, and checks the title, the crop rectangle and what the server receives
 * on save. open() must run first in each test. It signs in, loads the user's pictures, launches
 * the screen with the picture as an extra, and advances the fake clock until the crop view holds
 * the image. On the 640x480 picture the overlay covers 64,48 to 576,432, the middle 80%, both when
 * first released and after reset.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.theartofdev.edmodo.cropper.CropImageView
import es.jalbelor.monumai.models.AspectRatio
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.views.activities.PhotoProportionsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Marking the proportions of a picture. */
class ProportionsTest : AppTest() {

    /** The proportions screen on a 640x480 picture of the signed-in user, opened from its detail. */
    private fun open(own: Boolean = true): PhotoProportionsActivity {
        val user = signedIn()
        // One 640x480 picture owned by the signed-in user; single() below relies on it being the
        // only one.
        server.addPicture(StubServer.sampleImage(4, 640, 480), user.serverID)
        var done = false
        // A forced refresh without a progress dialog; the callback only flips the flag that
        // waitFor polls.
        ServiceManager.getPictures(user.serverID.toString(), force = true, showDialog = false,
            context = ContextThemeWrapper(app, R.style.AppTheme)) { done = true }
        waitFor("the pictures") { done }
        val item = User.userPictures.single()
        // Emptying the user's list makes the same picture count as someone else's.
        if (!own) User.userPictures = mutableListOf()
        val screen = launch(PhotoProportionsActivity::class.java,
            Intent(app, PhotoProportionsActivity::class.java).putExtra("pictureItem", item))
        // Picasso hands over its results in batches after a delay on the (fake) clock.
        waitFor("the picture") {
            // Each poll moves the fake clock 300 ms; the image is in once the crop rectangle is
            // non-empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            !crop(screen).cropRect.isEmpty
        }
        return screen
    }

    private fun crop(screen: PhotoProportionsActivity) = screen.findViewById<CropImageView>(R.id.photoPreview)

    private fun title(screen: PhotoProportionsActivity) = screen.findViewById<TextView>(R.id.proportionsTitleToolbar).text.toString()

    private fun pickRatio(screen: PhotoProportionsActivity, ratio: AspectRatio) {
        screen.findViewById<Toolbar>(R.id.proportionsToolbar).menu.performIdentifierAction(R.id.menu_item_proportions, 0)
        // CINEMA is left out of the dialog, so a ratio's row is its position among the other
        // values, not its ordinal.
        val choices = AspectRatio.values().filter { it != AspectRatio.CINEMA }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choices.indexOf(ratio), 0)
    }

    private fun save(screen: PhotoProportionsActivity) {
        settle()
        screen.findViewById<View>(R.id.saveButton).performClick()
        // Saving ends by finishing the screen; the checks after save read what the server got by
        // then.
        waitFor("the screen to close") { screen.isFinishing }
    }

    @Test
    fun releasedCropIsNamedAndSavedForOwnPicture() {
        val screen = open()
        val view = crop(screen)
        // A tap inside the crop area releases the overlay as it is: 512x384, 0.75 high over wide.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the centre with no movement leave the overlay as it is but report it
            // as released.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
        }
        assertEquals("Proporción: 0.750 — CORDOVAN (inversa)", title(screen))

        save(screen)
        val sent = server.proportions.single()
        assertEquals(AspectRatio.CORDOVAN.id, sent.aspectRatio)
        // The sent x, y, width and height become a Rect: 64+512=576 and 48+384=432.
        assertEquals(Rect(64, 48, 576, 432), Rect(sent.x, sent.y, sent.x + sent.width, sent.y + sent.height))
    }

    @Test
    fun menuFixesARatioAndResetFreesIt() {
        val screen = open()
        pickRatio(screen, AspectRatio.DOUBLE_SQUARE)
        assertEquals("Proporción: 2.000 — DOUBLE_SQUARE", title(screen))
        assertTrue(crop(screen).isFixAspectRatio)
        // A 2:1 ratio gives height over width near 0.5, within 0.01.
        assertEquals(0.5, crop(screen).cropRect.let { it.height().toDouble() / it.width() }, 0.01)

        screen.findViewById<Toolbar>(R.id.proportionsToolbar).menu.performIdentifierAction(R.id.menu_item_reset, 0)
        assertFalse(crop(screen).isFixAspectRatio)
        // Reset frees the ratio and brings back the default 80% overlay.
        assertEquals(Rect(64, 48, 576, 432), crop(screen).cropRect)

        pickRatio(screen, AspectRatio.DOUBLE_SQUARE)
        save(screen)
        // Only the ratio picked after reset is saved, in a single request.
        assertEquals(AspectRatio.DOUBLE_SQUARE.id, server.proportions.single().aspectRatio)
    }

    @Test
    fun othersPictureCannotBeSaved() {
        assertEquals(View.GONE, open(own = false).findViewById<View>(R.id.saveButton).visibility)
    }
}
