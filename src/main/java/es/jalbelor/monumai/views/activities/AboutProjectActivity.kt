/*
 * Shows the project information screen and makes the tutorial depend on accepting the terms:
 * checking the box enables the start-tutorial button, and unchecking it disables the button again.
 * The terms button and the tutorial button both run their click work inside
 * ViewUtils.preventDoubleAction. ViewUtils.resetPreventTime is posted 300 ms after creation. The
 * back button and the action-bar up arrow both call onBackPressed.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.material.button.MaterialButton
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.IOUtils
import es.jalbelor.monumai.utils.ViewUtils
import java.nio.charset.StandardCharsets

class AboutProjectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_project)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Posted to the main looper, so the reset runs on the UI thread 300 ms after onCreate
        // rather than at once.
        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)

        findViewById<MaterialButton>(R.id.conditionsButton)?.setOnClickListener {
            ViewUtils.preventDoubleAction {
                val i = Intent(this, ArtStyleActivity::class.java)
                i.putExtra(ArtStyleActivity.ARG_NAME,"Condiciones generales de uso")
                // The raw terms file is read as UTF-8 text only when the button is clicked, and
                // the whole text travels inside the Intent extras.
                i.putExtra(ArtStyleActivity.ARG_CONTENTS, IOUtils.toCharSequence(resources.openRawResource(R.raw.terms), StandardCharsets.UTF_8))
                // Empty link lists are sent, so ArtStyleActivity still receives all four extras
                // even though the terms have no links.
                i.putExtra(ArtStyleActivity.ARG_LINKS, ArrayList<String>())
                i.putExtra(ArtStyleActivity.ARG_LINK_NAMES, ArrayList<String>())
                startActivity(i)
            }
        }

        // The button follows the checkbox on every change, but its starting state is not set here.
        findViewById<AppCompatCheckBox>(R.id.acceptConditionsCheckBox)?.setOnCheckedChangeListener { _, isChecked ->
            findViewById<MaterialButton>(R.id.startTutorialButton)?.isEnabled = isChecked
        }

        findViewById<MaterialButton>(R.id.startTutorialButton)?.setOnClickListener {
            ViewUtils.preventDoubleAction{
                val i = Intent(this, TutorialActivity::class.java)
                startActivity(i)
            }
        }

        findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // After going back, the event is still passed to super, and super's result is
                // returned.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
