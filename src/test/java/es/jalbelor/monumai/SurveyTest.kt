package es.jalbelor.monumai

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.FavoriteArtProportionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The favourite proportions survey. */
class SurveyTest : AppTest() {

    val buttons = listOf(R.id.first_button, R.id.second_button, R.id.third_button)

    lateinit var controller: ActivityController<FavoriteArtProportionsActivity>

    /** Opens the survey and closes its intro dialog, as a user would. */
    fun openSurvey(): FavoriteArtProportionsActivity {
        controller = Robolectric.buildActivity(FavoriteArtProportionsActivity::class.java).setup()
        val survey = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return survey
    }

    /** Picks the given button (0..2) in each step, pressing "next" after each. */
    fun answer(survey: FavoriteArtProportionsActivity, vararg picks: Int) {
        val next = survey.findViewById<View>(R.id.finish_button)
        for (pick in picks) {
            assertFalse(next.isEnabled)
            survey.findViewById<View>(buttons[pick]).performClick()
            assertTrue(next.isEnabled)
            next.performClick()
        }
    }

    fun text(survey: FavoriteArtProportionsActivity, id: Int) = survey.findViewById<TextView>(id).text.toString()

    @Test
    fun fourStepsSummaryExplanationsAndSending() {
        val user = signedIn()
        val survey = openSurvey()
        assertEquals("1/4", text(survey, R.id.textView))
        // Low, middle and high rows: Cordobesa, Nº áureo, Nº de plata.
        answer(survey, 1, 0, 2)
        assertEquals("4/4", text(survey, R.id.textView))
        assertEquals(survey.getString(R.string.favorite_proportion_description_chosen), text(survey, R.id.favorite_description))
        // The last row offers the three picks: the second one is Nº áureo again.
        answer(survey, 1)

        assertEquals(View.GONE, survey.findViewById<View>(R.id.buttons_layout).visibility)
        assertEquals(View.GONE, survey.findViewById<View>(R.id.textView).visibility)
        val summary = text(survey, R.id.favorite_chosen)
        assertTrue(summary, Regex("Cordobesa.*Nº áureo.*Nº de plata.*Nº áureo", RegexOption.DOT_MATCHES_ALL).containsMatchIn(summary))

        survey.findViewById<View>(R.id.moreProportionsButton).performClick()
        val explanation = ShadowDialog.getLatestDialog() as AlertDialog
        val message = explanation.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, listOf("Cordobesa", "Nº áureo", "Nº de plata", "1,306", "1,618", "2,414").all { it in message })
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertEquals(survey.getString(R.string.finish), text(survey, R.id.finish_button))
        survey.findViewById<View>(R.id.finish_button).performClick()
        waitFor("the survey to be sent") { survey.isFinishing }
        val sent = server.surveys.single()
        assertEquals(user.serverID, sent.get("created_by").asInt)
        assertEquals("{\"ratio1\": 3, \"ratio2\": 6, \"ratio3\": 11, \"finalRatio\": 6}", sent.get("result").asString)
        waitFor("the profile to be reloaded") { User.current?.ratioSurveyCompleted == true }
        assertEquals(survey.getString(R.string.ratios_survey_saved), lastToast())
    }

    @Test
    fun secondTimeSaysAlreadyCompleted() {
        signedIn().apply { ratioSurveyCompleted = true; save() }
        answer(openSurvey(), 0, 0, 0, 0)
        // Turned on the summary: it is built again and its button still ends the survey.
        val survey = controller.recreate().get()
        assertEquals(View.GONE, survey.findViewById<View>(R.id.buttons_layout).visibility)
        assertEquals(View.GONE, survey.findViewById<View>(R.id.textView).visibility)
        survey.findViewById<View>(R.id.finish_button).performClick()
        assertEquals(survey.getString(R.string.survery_completed), lastToast())
        assertTrue(survey.isFinishing)
        assertTrue(server.requests.none { "ratio-survey" in it })
    }
}
