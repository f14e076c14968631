/*
 * Shows a static proportions layout. The action bar's up arrow acts as back, and
 * `ViewUtils.resetPreventTime` is scheduled 300 ms after creation.
 */
package es.jalbelor.monumai.views.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.ViewUtils

class ProportionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proportions)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Unlike `ProfileActivity`, this runs only once, in `onCreate`, and not on each resume.
        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
