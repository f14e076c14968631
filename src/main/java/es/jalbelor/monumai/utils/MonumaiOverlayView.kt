/*
 * Overlay laid over an image, made of a close button, a description line and a two-page indicator.
 * It inflates its own layout into itself and has a transparent background. update shows which page
 * is visible, and updateNoPosition hides the description and the indicator for a single image.
 * Both set up the close button so that onCloseClick runs 150 ms after a tap, so the caller should
 * assign onCloseClick before the user can tap.
 */
package es.jalbelor.monumai.utils

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.rd.PageIndicatorView

import es.jalbelor.monumai.R

class MonumaiOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Does nothing until the owner assigns it.
     */
    var onCloseClick: () -> Unit = {}

    init {
        View.inflate(context,
            R.layout.image_overylay, this)

        setBackgroundColor(Color.TRANSPARENT)

        // Two pages, matching the two descriptions update chooses between.
        findViewById<PageIndicatorView>(R.id.pageIndicatorView).setCount(2)
    }

    fun update(context: Context, position: Int) {

        findViewById<AppCompatImageButton>(R.id.closeButton)?.setOnClickListener {
            // The callback runs 150 ms after the tap, posted to the button's message queue, not
            // during the click itself.
            findViewById<AppCompatImageButton>(R.id.closeButton)?.postDelayed({
                onCloseClick()
            }, 150)
        }

        var description = context.getString(R.string.processed_image)

        // Only position 1 shows the original-image text; 0 and any other value show the
        // processed-image text.
        if (position == 1) {
            description = context.getString(R.string.original_image)
        }

        findViewById<TextView>(R.id.imageDescription)?.text = description


        findViewById<PageIndicatorView>(R.id.pageIndicatorView)?.setSelection(position)
    }

    fun updateNoPosition() {

        findViewById<AppCompatImageButton>(R.id.closeButton)?.setOnClickListener {
            findViewById<AppCompatImageButton>(R.id.closeButton)?.postDelayed({
                onCloseClick()
            }, 150)
        }

        findViewById<TextView>(R.id.imageDescription)?.visibility = View.GONE
        findViewById<PageIndicatorView>(R.id.pageIndicatorView)?.visibility = View.GONE
    }
}
