/*
 * Shows a picture in a crop view where the user moves a crop frame, either freely or locked to a
 * preset ratio, and can send the result for a picture already in the user's server pictures.
 * onCreate reads the PictureItem, sets up the crop-release listener and the save button, onStart
 * loads the image with Picasso, and the options menu locks or clears a ratio. currentAspectRatio
 * is shared by all of them: it starts as the square preset, crop releases and the dialog update
 * it, and save sends it.
 */
package es.jalbelor.monumai.views.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.AspectRatio
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_photo_proportions.*

class PhotoProportionsActivity : AppCompatActivity() {

    // Set from the intent in onCreate before onStart reads it; the cast throws if the extra is
    // missing or of another type.
    private lateinit var pictureItem: PictureItem

    // Row checked in the ratio dialog, indexing the filtered ratio list; -1 means no row, and
    // reset restores it.
    private var currentAspectRatioDialogPos = -1
    // AspectRatio id sent on save; it becomes -1 when a crop release matches no preset.
    private var currentAspectRatio = 1
    // Picasso holds its Target only weakly, so the screen keeps it until the image arrives.
    private var imageTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_proportions)

        pictureItem = intent.getSerializableExtra("pictureItem") as PictureItem

        // Cropping starts free; only a choice in the ratio dialog locks the frame.
        photoPreview.setFixedAspectRatio(false)

        setSupportActionBar(proportionsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Formats to three decimals and swaps a comma for a dot, so a locale with decimal commas
        // still shows 1.000 rather than 1,000.
        val proportionTitle = "Proporción: ${String.format("%.3f", AspectRatio.SQUARE.value).replace(",", ".")} — ${AspectRatio.SQUARE.name}"
        proportionsTitleToolbar?.text = proportionTitle

        currentAspectRatio = AspectRatio.SQUARE.id

        // On each release the ratio is height over width, so a 300 wide by 200 high frame gives
        // 0.667. If a preset matches, a locked frame shows the preset value and a free frame shows
        // the measured one.
        photoPreview.setOnSetCropOverlayReleasedListener { rect ->
            val aspectRatioCalc = rect.height().toFloat() / rect.width().toFloat()
            val aspectRatio = AspectRatio.getAspectRatio(aspectRatioCalc)
            if (aspectRatio != null) {
                currentAspectRatio = aspectRatio.id
                val title = if (photoPreview?.isFixAspectRatio == true) {
                    "Proporción: ${String.format("%.3f",aspectRatio.value).replace(",",".")} — ${aspectRatio.name}"
                } else {
                    "Proporción: ${String.format("%.3f",aspectRatioCalc).replace(",",".")} — ${aspectRatio.name}"
                }

                proportionsTitleToolbar?.text = title
                // The ratio is height over width, so landscape crops (below 1) are marked as the
                // inverse ratio
                if (aspectRatioCalc < 1f) {
                    proportionsTitleToolbar?.text = "${proportionsTitleToolbar?.text} (inversa)"
                }

            } else {
                val rawAspectRatio= rect.height().toFloat() / rect.width().toFloat()
                val calculatedAspectRatio = AspectRatio.getAspectRatio(rawAspectRatio)
                // In this branch no preset matched, so the title shows only the measured ratio
                // with no preset name.
                currentAspectRatio = calculatedAspectRatio?.id ?: -1
                val title = "Proporción (alto/ancho): ${String.format("%.3f",rect.height().toFloat() / rect.width().toFloat()).replace(",",".")}"

                proportionsTitleToolbar?.text = title
            }
        }

        // Save is offered only when some entry in User.userPictures has the same serverIdentifier
        // as this picture; otherwise the button is hidden.
        var alreadySent = false
        for (item in User.userPictures) {
            if (item.serverIdentifier == pictureItem.serverIdentifier) {
                alreadySent = true
                break
            }
        }
        if (alreadySent) {
            saveButton.setOnClickListener {
                Util.print("photoPreview.cropRect ${photoPreview.cropRect}")
                Util.print("photoPreview.cropRect left ${photoPreview.cropRect.left}")
                Util.print("photoPreview.cropRect top ${photoPreview.cropRect.top}")
                Util.print("photoPreview.cropRect width ${photoPreview.cropRect.width()}")
                Util.print("photoPreview.cropRect height ${photoPreview.cropRect.height()}")

                // Sends the ratio id and the crop rectangle's left, top, width and height. The
                // screen closes only when the callback reports true, so on failure the user stays
                // and can retry.
                ServiceManager.sendProportion(pictureItem.serverIdentifier, currentAspectRatio, photoPreview.cropRect.left, photoPreview.cropRect.top, photoPreview.cropRect.width(), photoPreview.cropRect.height(), this) {
                    if (it) {
                        finish()
                    }
                }
            }
        } else {
            saveButton.visibility = View.GONE
        }

        // Calls ViewUtils.resetPreventTime on the main thread 300 ms after creation.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    override fun onStart() {
        super.onStart()

        Util.print("pictureItem: $pictureItem")

        if (pictureItem.inputImagePath.isNotEmpty()) {

            // Loading clears the preview first so an earlier bitmap is not shown, and a failed
            // load leaves it empty.
            imageTarget = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    photoPreview.setImageBitmap(null)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    photoPreview.setImageBitmap(bitmap)
                }

            }
            // Runs only for a non-empty path, which is parsed as a Uri.
            Picasso.get().load(Uri.parse(pictureItem.inputImagePath)).into(imageTarget!!)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.photo_proportions, menu)

        menu.findItem(R.id.menu_item_proportions).setOnMenuItemClickListener {
            val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
            // CINEMA is left out, and the dialog's row index maps into this same filtered list, so
            // names, values and ids stay aligned.
            val availableRatios = AspectRatio.values().filter { it != AspectRatio.CINEMA }.toList()

            val ratioNames = availableRatios.map { it.name }.toTypedArray()
            builder.setSingleChoiceItems(ratioNames, currentAspectRatioDialogPos) { dialog, which ->
                currentAspectRatioDialogPos = which

                val proportionValue = availableRatios[which].value
                val title = "Proporción: ${String.format("%.3f", proportionValue).replace(",", ".")} — ${availableRatios[which].name}"

                proportionsTitleToolbar?.text = title

                currentAspectRatio = availableRatios[which].id

                //TODO: VER SI ÉSTO ES NECESARIO...
                if (photoPreview.cropRect.width() > photoPreview.cropRect.height()) {
                    // Scales the fixed ratio (long side over short, at least 1) by 100 to pass
                    // integers. For a landscape crop with value 1.5, the call is
                    // setAspectRatio(100, 66), so the width stays the longer side. For a portrait
                    // crop it becomes 100 by 150.
                    photoPreview?.setAspectRatio(100, (100 / proportionValue).toInt())
                } else {
                    // A square crop also takes this branch, because equal sides fail the width
                    // test.
                    photoPreview?.setAspectRatio(100, (100 * proportionValue).toInt())
                }

                // The ratio is set before the frame is locked, so the lock applies the chosen
                // proportion.
                photoPreview?.setFixedAspectRatio(true)
                dialog.dismiss()
            }

            builder.setNegativeButton(android.R.string.cancel, null)
            builder.setTitle(R.string.set_proportion)
            builder.show()

            true
        }

        menu.findItem(R.id.menu_item_reset).setOnMenuItemClickListener {
            // Reset unchecks the dialog and frees the frame, but leaves currentAspectRatio and the
            // title as they were until the next crop release.
            currentAspectRatioDialogPos = -1

            photoPreview.setFixedAspectRatio(false)
            photoPreview.resetCropRect()

            true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like back, and the item is still passed on to the
        // superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
