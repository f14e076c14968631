/*
 * Shows a photo in a square crop view, reads its GPS position from EXIF, and uploads the cropped
 * image, then opens a preview screen with the item the server returns. The image path comes from
 * the fragment arguments, stored under the string form of REQUEST_CAPTURED_IMAGE. A missing or
 * empty path shows an error toast and, on MainActivity, swaps in HomeFragment. Coordinates read
 * when the view is built are kept in fields and copied onto the returned PictureItem in the upload
 * callback. A gallery pick arriving with REQUEST_SAVED_IMAGE replaces the preview bitmap.
 */
package es.jalbelor.monumai.views.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import com.fxn.pix.Options
import com.google.android.material.button.MaterialButton
import com.theartofdev.edmodo.cropper.CropImageView

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import es.jalbelor.monumai.views.custom.Pix

import java.io.File
import java.io.FileOutputStream

class PhotoFragment : Fragment() {

    /**
     * REQUEST_CAPTURED_IMAGE is both a request code and, as "100", the arguments key that holds
     * the image path.
     */
    companion object {
        const val REQUEST_CAPTURED_IMAGE = 100
        const val REQUEST_CREATED_MONUMAI = 300
        const val REQUEST_SAVED_IMAGE = 200
    }

    /**
     * Set from EXIF in onCreateView; both stay null when the image has no GPS tags or the read
     * fails, and are then passed on as null.
     */
    var currentLatitude: Double? = null
    var currentLongitude: Double? = null
    /**
     * Picker setup: one picture only, rear camera, portrait screen, a three-column grid, and
     * images saved under /DCIM/MonuMAI.
     */
    private var pixOptions: Options = Options.init()
        .setRequestCode(REQUEST_CAPTURED_IMAGE)
        .setSpanCount(3)
        .setCount(1)
        .setFrontfacing(false)
        .setMode(Options.Mode.Picture)
        .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        .setPath("/DCIM/MonuMAI")
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_photo, container, false)

        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.app_name)

        val uploadButton = view.findViewById<Button>(R.id.uploadButton)
        val takePhotoButton = view.findViewById<Button>(R.id.takePhotoButton)
        val photoPreview = view.findViewById<CropImageView>(R.id.photoPreview)
        // A square crop window keeps proportions when the crop is later scaled to 1200x1200.
        photoPreview.setAspectRatio(1, 1)

        // Hidden until an image is loaded, either from the arguments or from a gallery result.
        uploadButton.visibility = View.GONE
        // The square crop is scaled to 1200x1200 pixels, then written as a JPEG at quality 100.
        uploadButton.setOnClickListener {
            // Crop the bitmap
            val bitmap = Bitmap.createScaledBitmap(
                photoPreview.croppedImage,
                1200,
                1200,
                false
            )

            // Convert it to a file
            val cacheDir = context!!.cacheDir
            // The file name is fixed, so each upload overwrites the previous cached image.
            val imgFile = File(cacheDir, "cacheImage.jpg")
            imgFile.createNewFile()
            val fos = FileOutputStream(imgFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()

            // A null result is ignored, so a failed upload leaves the screen unchanged with no
            // message.
            ServiceManager.sendPicture(User.current!!, imgFile, context!!) { results ->
                results?.let {
                    ViewUtils.preventDoubleAction {
                        val item: PictureItem = it.pictureItem
                        // The coordinates come from this fragment's EXIF read, not from the server
                        // response.
                        item.tmpLatitude = currentLatitude
                        item.tmpLongitude = currentLongitude
                        val intent = Intent(requireContext(), PhotoPreviewActivity::class.java)
                        intent.putExtra("item", item)
                        // Started from the activity, so the REQUEST_CREATED_MONUMAI result goes to
                        // the activity's onActivityResult rather than this fragment's.
                        activity?.startActivityForResult(
                            intent,
                            REQUEST_CREATED_MONUMAI
                        )
                    }
                }
            }
        }

        if (arguments?.containsKey(REQUEST_CAPTURED_IMAGE.toString()) == true) {
            val path = arguments?.getString(REQUEST_CAPTURED_IMAGE.toString())
            // An empty string is treated like a missing path and sends the user home.
            if (!path.isNullOrEmpty()) {
                val imgFile = File(path)
                Util.print("imgFile $imgFile")


                try {
                    // use closes the stream once the coordinates are read.
                    requireContext().contentResolver.openInputStream(Uri.fromFile(imgFile))?.use { inputStream ->
                        val exif = ExifInterface(inputStream)
                        Util.print("latLong: ${exif.latLong?.get(0)}, ${exif.latLong?.get(1)}")
                        // latLong is a two-element array of latitude then longitude, or null when
                        // the image lacks GPS tags.
                        currentLatitude = exif.latLong?.get(0)
                        currentLongitude = exif.latLong?.get(1)
                    }
                } catch (e: Exception) {
                    Util.print("exception: ${e.message}")
                }
                photoPreview.setImageUriAsync(Uri.fromFile(imgFile))
                uploadButton.visibility = View.VISIBLE
            } else {
                errorGoHome()
            }
        } else {
            errorGoHome()
        }

        takePhotoButton.setOnClickListener {
            // The picker is launched on the activity, so its result is delivered there, not here.
            Pix.start(activity, pixOptions.setRequestCode(REQUEST_CAPTURED_IMAGE))
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When an Image is picked
        if (requestCode == REQUEST_SAVED_IMAGE) {
            val imageUri = data?.data

            Util.print("imageUri: $imageUri")
            try {
                // onActivityResult runs on the UI thread, so runOnUiThread runs the block at once
                // and exceptions from getBitmap reach the catch below.
                activity?.runOnUiThread {
                    val bitmap = MediaStore.Images.Media.getBitmap(
                        context?.contentResolver,
                        imageUri
                    )
                    val photoPreview = view?.findViewById<CropImageView>(R.id.photoPreview)
                    photoPreview?.setImageBitmap(bitmap)

                    val uploadButton = view?.findViewById<MaterialButton>(R.id.uploadButton)
                    uploadButton?.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Could not get image from gallery", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * With goHome false only the toast is shown; navigation also requires the host to be
     * MainActivity.
     */
    private fun errorGoHome(goHome: Boolean = true) {
        Toast.makeText(
            requireContext(), R.string.error,
            Toast.LENGTH_SHORT
        ).show()

        if (goHome && activity is MainActivity) {
            (activity as MainActivity).loadFragment(HomeFragment())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context without this interface throws, so the fragment only works in
        // hosts that implement it.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment does not keep a reference to the detached activity.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
