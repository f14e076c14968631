/*
 * Shows one art element from Intent extras keyed by the companion constants: a title in the action
 * bar, an image and a description. The DESCRIPTION extra is required; without it the screen shows
 * an error toast and closes. The DEFAULT flag decides how IMAGE is read. When DEFAULT is true,
 * IMAGE is an int drawable resource id; otherwise it is a URL string. Picasso loads the image with
 * the app logo as placeholder and hides the progress bar on success or failure.
 */
package es.jalbelor.monumai.views.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.ViewUtils

class ArtElementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_element)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        // When there are no extras at all, the safe call yields null, and null == true is false,
        // so that case also takes the error branch.
        if(intent.extras?.containsKey(DESCRIPTION) == true) {
            supportActionBar?.title = intent?.extras?.getString(TITLE)
            val default = intent?.extras?.getBoolean(DEFAULT, false)


            // default is a nullable Boolean, so comparing it with true treats a missing value as
            // false.
            if (default == true) {
                // getInt returns 0 rather than null when IMAGE is missing, so the non-null
                // assertion cannot fail; in this branch IMAGE must hold an int resource id.
                Picasso.get().load(intent?.extras?.getInt(IMAGE)!!).placeholder(R.mipmap.monumai_logo)
                        .into(findViewById<AppCompatImageView>(R.id.elemImage), object : Callback {
                            override fun onSuccess() {
                                ViewUtils.animHideView(findViewById<ProgressBar>(R.id.imageLoader))
                            }

                            // A failed load is handled the same way as a successful one: only the
                            // progress bar is hidden.
                            override fun onError(ex: Exception?) {
                                ViewUtils.animHideView(findViewById<ProgressBar>(R.id.imageLoader))
                            }

                        })
            } else {

                val url = intent?.extras?.getString(IMAGE)

                // With a null or empty URL no load starts, so neither callback runs and nothing
                // here hides the progress bar.
                if (!url.isNullOrEmpty()) {

                    val secured = intent?.extras?.getString(IMAGE).toString().replace("http://", "https://")

                    Picasso.get().load(secured).placeholder(R.mipmap.monumai_logo)
                            .into(findViewById<AppCompatImageView>(R.id.elemImage), object : Callback {
                                override fun onSuccess() {
                                    ViewUtils.animHideView(findViewById<ProgressBar>(R.id.imageLoader))
                                }

                                override fun onError(ex: Exception?) {
                                    ViewUtils.animHideView(findViewById<ProgressBar>(R.id.imageLoader))
                                }

                            })
                }
            }

            findViewById<TextView>(R.id.elemDescription).text = intent?.extras?.getString(DESCRIPTION)
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
            // finish does not stop this method, so the delayed reset below is still posted.
            finish()
        }

        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The caller must use these extra keys when starting this activity; each key's value is the
     * same as its name.
     */
    companion object {
        const val DESCRIPTION = "DESCRIPTION"
        const val IMAGE = "IMAGE"
        const val DEFAULT = "DEFAULT"
        const val TITLE = "TITLE"
    }
}
