/*
 * Shows one titled text page built from intent extras and, when any are given, a column of link
 * buttons under a bold heading. Links and their names arrive as two parallel lists matched by
 * position. Each button opens another instance of this same screen with the link's text as its
 * contents and empty link lists, so that nested page shows no link section. Clicks go through
 * ViewUtils.preventDoubleAction, and ViewUtils.resetPreventTime is posted 300 ms after creation.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.ViewUtils
import java.util.ArrayList

class ArtStyleActivity : AppCompatActivity() {

    /**
     * Intent extra keys, shared by callers and by the nested launches below.
     */
    companion object {
        val ARG_NAME = "name"
        val ARG_CONTENTS = "contents"
        val ARG_LINKS = "links"
        val ARG_LINK_NAMES = "linkNames"
        val ARG_LINKS_TITLE = "linksTitle"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_style)
        supportActionBar?.title = intent.getStringExtra(ARG_NAME)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val contentsText = intent.getCharSequenceExtra(ARG_CONTENTS)
        findViewById<AppCompatTextView>(R.id.contents).text = contentsText
        // ARG_LINKS must be present: a missing extra yields null and this non-null cast throws.
        val links = intent.getSerializableExtra(ARG_LINKS) as ArrayList<*>
        if (links.any()) {
            // Read only when links exist, and indexed by each link's position, so it must hold at
            // least as many entries as links.
            val linkNames = intent.getSerializableExtra(ARG_LINK_NAMES) as ArrayList<*>
            val linksTitleTextView = AppCompatTextView(this)
            linksTitleTextView.setTypeface(null, Typeface.BOLD)
            val linkTitleParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Converts dp to pixels, rounding half up: at density 2.0, 10 * 2 + 0.5 = 20.5 gives a
            // 20 px top margin and 5 * 2 + 0.5 = 10.5 gives a 10 px bottom margin.
            val scale: Float = resources.displayMetrics.density
            linkTitleParams.topMargin = (10 * scale + 0.5f).toInt()
            linkTitleParams.bottomMargin = (5 * scale + 0.5f).toInt()
            linksTitleTextView.layoutParams = linkTitleParams
            linksTitleTextView.text = intent.getStringExtra(ARG_LINKS_TITLE)
            // Inserted at index 0 so the heading stays above the buttons appended later in the
            // loop.
            findViewById<LinearLayout>(R.id.links_layout).addView(linksTitleTextView, 0)
            for ((index, link) in links.withIndex()) {
                val linkButton = AppCompatButton(this)
                linkButton.setBackgroundColor(Color.TRANSPARENT)
                linkButton.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                linkButton.text = linkNames[index].toString()
                linkButton.setSupportAllCaps(false)
                val linkParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                linkButton.layoutParams = linkParams
                linkButton.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(this@ArtStyleActivity, ArtStyleActivity::class.java)
                        intent.putExtra(ARG_NAME, linkNames[index].toString())
                        // The link value itself becomes the nested page's body text.
                        intent.putExtra(ARG_CONTENTS, link.toString())
                        // Empty lists keep the cast above from failing and send the nested page
                        // into the branch that hides its links layout.
                        intent.putExtra(ARG_LINKS, ArrayList<Any>())
                        intent.putExtra(ARG_LINK_NAMES, java.util.ArrayList<Any>())
                        this@ArtStyleActivity.startActivity(intent)
                    }
                }
                findViewById<LinearLayout>(R.id.links_layout).addView(linkButton)
            }
        } else {
            findViewById<LinearLayout>(R.id.links_layout).visibility = View.GONE
        }
        // Posted on the main looper, so it runs 300 ms after creation.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
