/*
 * Shows the about-us screen with a button that opens a web page through Util.loadWebPage and a
 * button that opens the terms text in ArtStyleActivity. The terms click runs inside
 * ViewUtils.preventDoubleAction. ViewUtils.resetPreventTime is posted to the main looper 300 ms
 * after the screen is created. The up arrow calls onBackPressed.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.IOUtils
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import java.nio.charset.StandardCharsets

class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Unlike the terms button, this click is not wrapped in preventDoubleAction.
        findViewById<MaterialButton>(R.id.more_info_button).setOnClickListener {
            Util.loadWebPage(this, "https://about.example")
        }

        findViewById<MaterialButton>(R.id.terms).setOnClickListener {
            ViewUtils.preventDoubleAction {
                val i = Intent(this, ArtStyleActivity::class.java)
                i.putExtra(ArtStyleActivity.ARG_NAME,"Condiciones generales de uso")
                // Sends the same extras as the terms button in AboutProjectActivity: the title,
                // the UTF-8 text of the raw terms file, and two empty link lists.
                i.putExtra(ArtStyleActivity.ARG_CONTENTS, IOUtils.toCharSequence(resources.openRawResource(R.raw.terms), StandardCharsets.UTF_8))
                i.putExtra(ArtStyleActivity.ARG_LINKS, ArrayList<String>())
                i.putExtra(ArtStyleActivity.ARG_LINK_NAMES, ArrayList<String>())
                startActivity(i)
            }
        }

        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Super still runs after going back, and its result is what this method returns.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
