/*
 * Tests the capture flow against the stub server. The flow runs from the launch dialog through the
 * Pix picker, with the camera and gallery results faked, to the crop view, the upload and the
 * preview. It also covers the profile gates that come before capturing. The helpers settle before
 * clicking, find buttons by their text and accept the latest AlertDialog.
 */
package es.jalbelor.monumai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.theartofdev.edmodo.cropper.CropImageView
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.ConfirmPasswordActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import es.jalbelor.monumai.views.activities.UpgradeProfileActivity
import es.jalbelor.monumai.views.custom.Pix
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Capturing a picture, from the launch button through the picker and crop view to the upload. */
class CaptureTest : AppTest() {

    /**
     * Settling first lets the double-tap guard's time pass, so a click right after another one
     * still counts. The idle afterwards runs whatever the click posted.
     */
    private fun click(view: View) {
        settle()
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A depth-first search for a Button by its text, because Pix builds its buttons in code
     * without ids.
     */
    private fun button(root: View, text: String): View? = when (root) {
        is Button -> root.takeIf { it.text == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { button(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun accept() {
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cameraPhotoIsCroppedUploadedAndPreviewedWithItsPosition() {
        val user = signedIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        click(main.findViewById(R.id.button_launch_photo))
        assertTrue(texts(latestAlert().window!!.decorView).contains(app.getString(R.string.capture_monumai)))
        accept()
        val pixRequest = shadowOf(main).nextStartedActivityForResult
        assertEquals(Pix::class.java.name, pixRequest.intent.component!!.className)
        // Reloading from storage proves firstTimeCapturing was saved as false, not just changed in
        // memory.
        User.loadCurrentUser(app)
        assertEquals(false, User.current!!.firstTimeCapturing)

        // Pix is built with the intent MainActivity sent, so the photo lands under the path from
        // MainActivity's options.
        val pix = Robolectric.buildActivity(Pix::class.java, pixRequest.intent).setup().get()
        click(button(pix.window.decorView, "Hacer foto")!!)
        val camera = shadowOf(pix).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // No camera app runs here. The test writes the photo to the file URI that Pix asked the
        // camera to fill, and Pix accepts it only when that file is not empty.
        val shot = File((camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))!!.path!!)
        shot.writeBytes(StubServer.sampleImage(3))
        // The EXIF GPS tags are the position that must reach the preview item's temporary
        // coordinates.
        ExifInterface(shot.absolutePath).apply { setLatLong(37.1761, -3.5881); saveAttributes() }
        // The data is null, as from a real camera; Pix reads the file it chose, not the result
        // data.
        shadowOf(pix).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertTrue(pix.isFinishing)

        // Main is paused and stopped before the result and restarted and resumed after it, the
        // order the system uses when an activity returns.
        controller.pause().stop()
        shadowOf(main).receiveResult(pixRequest.intent, shadowOf(pix).resultCode, shadowOf(pix).resultIntent)
        controller.restart().resume()
        // The photo loads into the crop view asynchronously.
        waitFor("the photo in the crop view") {
            main.findViewById<View>(R.id.uploadButton)?.visibility == View.VISIBLE &&
                main.findViewById<CropImageView>(R.id.photoPreview).croppedImage != null
        }
        val crop = main.findViewById<CropImageView>(R.id.photoPreview).cropRect
        assertEquals("the 640x480 photo's crop is square, so the 1200x1200 upload is not stretched", crop.width(), crop.height())
        click(main.findViewById(R.id.uploadButton))
        var preview: Intent? = null
        // The upload is answered on another thread, so the test waits for the preview to start.
        waitFor("the preview") { preview = shadowOf(main).nextStartedActivityForResult?.intent; preview != null }
        assertEquals(PhotoPreviewActivity::class.java.name, preview!!.component!!.className)
        val picture = server.pictures.single()
        assertEquals(user.serverID, picture.createdBy)
        val item = preview!!.getSerializableExtra("item") as PictureItem
        assertEquals(picture.id, item.serverIdentifier)
        // The item's first tag must come from the server's first recognition result.
        assertEquals(picture.result.first().slug, item.tags.first().slug)
        assertEquals(37.1761, item.tmpLatitude!!, 1e-4)
        assertEquals(-3.5881, item.tmpLongitude!!, 1e-4)
    }

    @Test
    fun missingOrUnconfirmedEmailIsCompletedBeforeCapturing() {
        // Two gates are checked in turn: with no email, the upgrade screen opens. With an email
        // that is not verified, a confirm dialog appears and leads to ConfirmPasswordActivity.
        signedIn(email = null)
        val main = launch(MainActivity::class.java)
        click(main.findViewById(R.id.button_launch_photo))
        accept()
        assertEquals(UpgradeProfileActivity::class.java.name, nextActivity().component!!.className)

        // Changing User.current in memory is enough, because MainActivity reads it on the next
        // tap.
        User.current!!.email = "ana@example.com"
        User.current!!.emailVerified = false
        click(main.findViewById(R.id.button_launch_photo))
        assertTrue(texts(latestAlert().window!!.decorView).contains(app.getString(R.string.confirm_profile)))
        accept()
        assertEquals(ConfirmPasswordActivity::class.java.name, nextActivity().component!!.className)
        // The gates start only these two screens and never the picker.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pickerCopiesGalleryPicture() {
        // Pix is launched without a path extra, so the copy goes to the root of the app's files
        // folder.
        val pix = launch(Pix::class.java)
        val picked = Uri.parse("content://media/external/images/media/7")
        val bytes = StubServer.sampleImage(7)
        // The shadow resolver serves these bytes for the URI, so the copied file must match them
        // byte for byte.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        click(button(pix.window.decorView, "Elegir de la galería")!!)
        val gallery = shadowOf(pix).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(pix).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(pix.isFinishing)
        val path = shadowOf(pix).resultIntent.getStringArrayListExtra(Pix.IMAGE_RESULTS)!!.single()
        assertArrayEquals(bytes, File(path).readBytes())
    }
}
