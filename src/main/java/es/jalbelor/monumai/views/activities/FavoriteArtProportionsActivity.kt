/*
 * Runs a four-step survey where the user picks the proportion they find most harmonious from three
 * buttons, each button's height scaled by an aspect ratio, and then sees a summary and submits the
 * picks. Steps 0 to 2 each offer one row of ratios, step 3 offers the three earlier picks, and
 * step 4 is the summary. The selection listeners set a pending pick, the finish button commits it
 * through nextStep, and resizeButtons reshapes the buttons for the new step. ratios,
 * selectedRatios and currentStep survive recreation through the saved state.
 */
package es.jalbelor.monumai.views.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.AspectRatio
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.ViewUtils

class FavoriteArtProportionsActivity : AppCompatActivity() {

    /**
     * Candidates with one row per step; each row needs at least three entries because the buttons
     * read indices 0 to 2. nextStep appends selectedRatios as a fourth row at step 3, so that
     * row's first three entries are the user's earlier picks.
     */
    var ratios = arrayListOf(
            arrayListOf(
                    AspectRatio.EIGHT_BY_SEVEN,
                    AspectRatio.CORDOVAN,
                    AspectRatio.ROOT_TWO
            ),
            arrayListOf(
                    AspectRatio.GOLDEN,
                    AspectRatio.ROOT_THREE,
                    AspectRatio.CINEMA
            ),
            arrayListOf(
                    AspectRatio.DOUBLE_SQUARE,
                    AspectRatio.ROOT_FIVE,
                    AspectRatio.SILVER
            )
    )

    /**
     * Picks by step: indices 0 to 2 hold the choice from each row and index 3 holds the final
     * choice. SQUARE only fills slots not yet chosen. From step 3 on, this same list object is
     * also the fourth row of ratios.
     */
    private var selectedRatios = arrayListOf(AspectRatio.SQUARE, AspectRatio.SQUARE, AspectRatio.SQUARE, AspectRatio.SQUARE)
    /**
     * Ranges from 0 to 3 while the user is choosing and is 4 on the summary; it indexes both
     * ratios and selectedRatios.
     */
    private var currentStep = 0
    /**
     * Pending pick for the current step, null until a button is tapped; it is not saved, so a
     * recreate drops a pick that was not yet confirmed.
     */
    private var currentRatio: AspectRatio? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_art_proportions)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.favorite_proportion)

        if (savedInstanceState != null) {
            // A restored ratios already holds the appended fourth row if step 3 was reached, so
            // that row is not added twice.
            if (savedInstanceState.getSerializable("ratios") != null) ratios = savedInstanceState.getSerializable("ratios") as ArrayList<ArrayList<AspectRatio>>
            if (savedInstanceState.getSerializable("selectedRatios") != null) selectedRatios = savedInstanceState.getSerializable("selectedRatios") as ArrayList<AspectRatio>
            currentStep = savedInstanceState.getInt("currentStep", 0)
            // The step is zero-based internally but shown one-based, so step 2 displays 3/4.
            findViewById<TextView>(R.id.textView).text = "" + (currentStep + 1) + "/4"
        }

        // Sizes the buttons for the initial or restored step and does nothing on the summary step.
        resizeButtons()

        // Each of the three selection listeners takes its column from the current row, highlights
        // its own button, dims the other two and enables finish so the pick can be confirmed.
        findViewById<AppCompatButton>(R.id.first_button).setOnClickListener {
            findViewById<MaterialButton>(R.id.finish_button)?.isEnabled = true
            currentRatio = ratios[currentStep][0]
            findViewById<AppCompatButton>(R.id.first_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_color))
            findViewById<AppCompatButton>(R.id.second_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
            findViewById<AppCompatButton>(R.id.third_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
        }

        findViewById<AppCompatButton>(R.id.second_button).setOnClickListener {
            findViewById<MaterialButton>(R.id.finish_button)?.isEnabled = true
            currentRatio = ratios[currentStep][1]
            findViewById<AppCompatButton>(R.id.first_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
            findViewById<AppCompatButton>(R.id.second_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_color))
            findViewById<AppCompatButton>(R.id.third_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
        }

        findViewById<AppCompatButton>(R.id.third_button).setOnClickListener {
            findViewById<MaterialButton>(R.id.finish_button)?.isEnabled = true
            currentRatio = ratios[currentStep][2]
            findViewById<AppCompatButton>(R.id.first_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
            findViewById<AppCompatButton>(R.id.second_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
            findViewById<AppCompatButton>(R.id.third_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_color))
        }

        // The null check keeps nextStep from dereferencing a missing pick; the summary step
        // replaces this listener.
        findViewById<MaterialButton>(R.id.finish_button).setOnClickListener {
            if (currentRatio != null) nextStep()
        }

        // A recreate on the summary step builds the summary again by replaying the final pick.
        if (currentStep == 4) {
            // Stepping back to 3 lets the increment in nextStep land on 4 and rewrite slot 3 with
            // the same value; because currentStep is then 4, the branch that appends to ratios
            // does not run again.
            currentStep = 3
            currentRatio = selectedRatios[3]
            nextStep()
        }

        // Reset the view click-prevention timer after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    /**
     * onCreate reads these values back under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("ratios", ratios)
        outState.putSerializable("selectedRatios", selectedRatios)
        outState.putInt("currentStep", currentStep)
    }

    /**
     * This runs on every start, so the intro dialog reappears each time the activity becomes
     * visible again, including after a recreate.
     */
    override fun onStart() {
        super.onStart()
        val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
                .setTitle("Proporciones en el arte")
                .setMessage("Se suele decir que a la mayoría de las personas les parece más bonita que ninguna la proporción aurea, pero no hay evidencia científica... ¡hasta ahora!\nAyúdanos a comprobar si es cierto que hay una tendencia a sentir como más bellas un tipo de proporciones sobre otras, solo tienes que decirnos qué imagen de las que te vamos a mostrar te resulta más armónica")
                .setPositiveButton("Comenzar") { dialog, _ ->
                    dialog.dismiss()
                }
        builder.show()
    }

    /**
     * Up navigation behaves like back, and the result of super is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Commits the pending pick, so every caller must have set currentRatio first, as the finish
     * listener and the summary replay do.
     */
    private fun nextStep() {
        selectedRatios[currentStep] = currentRatio!!
        currentStep++
        currentRatio = null
        // Clears the highlights and disables finish so the next step starts with no pick.
        findViewById<AppCompatButton>(R.id.first_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
        findViewById<AppCompatButton>(R.id.second_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
        findViewById<AppCompatButton>(R.id.third_button).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favorite_option_color))
        findViewById<MaterialButton>(R.id.finish_button)?.isEnabled = false
        // On the summary step this would read 5/4, but the counter is hidden just below.
        findViewById<TextView>(R.id.textView).text = "" + (currentStep + 1) + "/4"
        when (currentStep) {
            4 -> {
                findViewById<MaterialButton>(R.id.finish_button)?.isEnabled = true
                findViewById<TextView>(R.id.textView).visibility = View.GONE
                // The summary lists the four picks by slot and is built as HTML so the names
                // appear in bold.
                findViewById<TextView>(R.id.favorite_chosen).text = HtmlCompat.fromHtml("<p>1ª selección entre proporciones \"bajas\":<br /><b>" + selectedRatios[0].getName() + "</b></p><p>2ª selección entre proporciones \"medias\":<br /><b>" + selectedRatios[1].getName() + "</b></p><p>3ª selección entre proporciones \"altas\":<br /><b>" + selectedRatios[2].getName() + "</b></p><p>4ª selección entre las proporciones elegidas antes:<br /><b>" + selectedRatios[3].getName() + "</b></p>" + "<p>¡Gracias por participar!</p>",  HtmlCompat.FROM_HTML_MODE_LEGACY)
                findViewById<TextView>(R.id.favorite_description).setText(R.string.favorite_choosen)
                findViewById<TextView>(R.id.favorite_chosen).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.buttons_layout).visibility = View.GONE
                findViewById<MaterialButton>(R.id.moreProportionsButton).visibility = View.VISIBLE
                // The dialog explains only the first three picks and skips any pick whose
                // explanation is empty, so its message can end up empty.
                findViewById<MaterialButton>(R.id.moreProportionsButton).setOnClickListener {
                    val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
                            .setTitle("Proporciones elegidas")
                            .setMessage(HtmlCompat.fromHtml(selectedRatios.subList(0,3).filter { it.explanation().isNotEmpty() }.map {
                                "<h3>${it.getName()}</h3><p>${it.explanation()}</p><hr />"
                            }.joinToString(""),  HtmlCompat.FROM_HTML_MODE_LEGACY))
                            .setPositiveButton("Continuar") { dialog, _ ->
                                dialog.dismiss()
                            }
                    builder.show()
                }
                findViewById<MaterialButton>(R.id.finish_button).setText(R.string.finish)
                // Replaces the step listener. A null or false completion flag both count as not
                // yet done and send the survey; otherwise a toast is shown and the activity
                // closes. User.current must be non-null here.
                findViewById<MaterialButton>(R.id.finish_button).setOnClickListener {
                    if (User.current!!.ratioSurveyCompleted == false || User.current!!.ratioSurveyCompleted == null) {
                        // Ordinals are sent, so their meaning follows the declaration order of
                        // AspectRatio; the activity closes through the callback.
                        ServiceManager.sendRatiosSurvey(User.current!!, this, selectedRatios[0].ordinal, selectedRatios[1].ordinal, selectedRatios[2].ordinal, selectedRatios[3].ordinal, fun() { finish() })
                    } else {
                        Toast.makeText(this, R.string.survery_completed, Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
            3 -> {
                // Appends the picks list itself as the fourth row, so resizeButtons then reads the
                // earlier picks from its indices 0 to 2.
                ratios.add(selectedRatios)
                findViewById<TextView>(R.id.favorite_description).setText(R.string.favorite_proportion_description_chosen)
                resizeButtons()
            }
            else -> resizeButtons()
        }
    }

    private fun resizeButtons() {
        // The summary step has no row of its own; without this guard, ratios[4] would be out of
        // range.
        if (currentStep < 4) {
            var btn = findViewById<AppCompatButton>(R.id.first_button)
            resizeButton(btn, ratios[currentStep][0].value)
            btn = findViewById<AppCompatButton>(R.id.second_button)
            resizeButton(btn, ratios[currentStep][1].value)
            btn = findViewById<AppCompatButton>(R.id.third_button)
            resizeButton(btn, ratios[currentStep][2].value)
        }
    }

    private fun resizeButton(btn: Button, ratio: Float) {
        // The height is 80dp in pixels scaled by the ratio value; for example, at density 2 a
        // value of 1.5 gives 160 × 1.5 = 240 px.
        var size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics)
        size *= ratio
        // The cast requires the button's parent to be a LinearLayout; bottom gravity aligns the
        // buttons at the bottom so that only their heights differ.
        val params = btn.layoutParams as LinearLayout.LayoutParams
        params.gravity = Gravity.BOTTOM
        params.height = size.toInt()
        btn.layoutParams = params
    }
}
