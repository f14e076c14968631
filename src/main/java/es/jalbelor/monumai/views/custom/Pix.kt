package es.jalbelor.monumai.views.custom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fxn.pix.Options

import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.Util

import java.io.File

/**
 * Picture picker: the user takes a photo with the camera or picks one from the gallery. The
 * picture ends up in a file under the options' path, and that file's path is returned as the first
 * entry of the IMAGE_RESULTS extra.
 */
class Pix : AppCompatActivity() {

    companion object {
        const val IMAGE_RESULTS = "image_results"

        private const val EXTRA_PATH = "path"
        private const val KEY_CAMERA_FILE = "CAMERA_FILE"
        /**
         * These codes are used only between this activity and the camera or gallery, apart from
         * the caller's options.requestCode.
         */
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_GALLERY = 2

        /**
         * The result arrives in the activity's onActivityResult with the options' request code.
         * A null activity (a detached fragment) starts nothing.
         */
        fun start(activity: Activity?, options: Options) {
            if (activity == null) {
                return
            }

            val intent = Intent(activity, Pix::class.java)
            intent.putExtra(EXTRA_PATH, options.path)
            activity.startActivityForResult(intent, options.requestCode)
        }
    }

    /**
     * File the camera writes to; kept across recreation since the camera app may outlive this
     * activity.
     */
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the file after recreation. Without it, a camera result would find no file and
        // only show the error.
        cameraFile = savedInstanceState?.getString(KEY_CAMERA_FILE)?.let { File(it) }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER

        val cameraButton = Button(this)
        cameraButton.text = "Hacer foto"
        cameraButton.setOnClickListener {
            openCamera()
        }

        val galleryButton = Button(this)
        galleryButton.text = "Elegir de la galería"
        galleryButton.setOnClickListener {
            openGallery()
        }

        layout.addView(cameraButton)
        layout.addView(galleryButton)

        setContentView(layout)
    }

    private fun openCamera() {
        val file = newImageFile()
        cameraFile = file

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes straight to this file, and its result intent carries no image. That is
        // why only the file is checked on return.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    /**
     * A new, not yet existing file in the options' path, inside the app's external files folder
     * (internal files folder when there is no external storage).
     */
    private fun newImageFile(): File {
        // With no path extra, the file goes straight into the base folder.
        val folder = File(getExternalFilesDir(null) ?: filesDir, intent.getStringExtra(EXTRA_PATH) ?: "")
        folder.mkdirs()

        return File(folder, "IMG_${System.currentTimeMillis()}.jpg")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled camera or gallery leaves the picker open, so the user can try again.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CAMERA -> {
                val file = cameraFile

                // An empty file means the camera reported success without writing. The error shows
                // and the picker stays open.
                if (file != null && file.length() > 0) {
                    finishWith(file)
                } else {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                }
            }
            REQUEST_GALLERY -> {
                // The picked picture is copied, so the caller always gets a plain file path.
                try {
                    // A missing URI goes to the catch below and gets the same error as a failed
                    // copy.
                    val uri = data?.data ?: throw IllegalArgumentException("no picture picked")
                    val file = newImageFile()

                    // A null stream becomes an exception through !! and is caught below.
                    contentResolver.openInputStream(uri)!!.use { input ->
                        file.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }

                    finishWith(file)
                } catch (e: Exception) {
                    Util.print("Pix gallery exception: ${e.message}")

                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun finishWith(file: File) {
        val data = Intent()
        // Always a one-entry list.
        data.putStringArrayListExtra(IMAGE_RESULTS, arrayListOf(file.absolutePath))
        setResult(Activity.RESULT_OK, data)

        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved only when set, to match the null-tolerant restore in onCreate.
        cameraFile?.let { outState.putString(KEY_CAMERA_FILE, it.absolutePath) }
    }
}
