package es.jalbelor.monumai

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatTextView
import es.jalbelor.monumai.views.activities.AboutProjectActivity
import es.jalbelor.monumai.views.activities.AboutUsActivity
import es.jalbelor.monumai.views.activities.ArtStyleActivity
import es.jalbelor.monumai.views.activities.CreateUserActivity
import es.jalbelor.monumai.views.activities.LoginActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.TutorialActivity
import es.jalbelor.monumai.views.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** From the welcome screen through the project terms and the tutorial to registering. */
class TutorialTest : AppTest() {

    private fun opened(): String = nextActivity().component!!.className

    private fun click(activity: Activity, id: Int) {
        settle()
        activity.findViewById<View>(id).performClick()
    }

    /** The visible button showing this text (the tutorial's buttons have no ids). */
    private fun button(view: View, text: String): Button? = when {
        view.visibility != View.VISIBLE -> null
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    private fun tutorial(skipToFinish: Boolean = false) =
        launch(TutorialActivity::class.java, Intent(app, TutorialActivity::class.java).putExtra("skipToFinish", skipToFinish))
            .also { settle() }

    @Test
    fun welcomeOpensLoginCreateUserAndAboutUs() {
        val welcome = launch(WelcomeActivity::class.java)
        click(welcome, R.id.loginButton)
        assertEquals(LoginActivity::class.java.name, opened())
        click(welcome, R.id.createUserButton)
        assertEquals(AboutProjectActivity::class.java.name, opened())
        click(welcome, R.id.aboutUsButton)
        assertEquals(AboutUsActivity::class.java.name, opened())
    }

    @Test
    fun aboutProjectShowsTermsAndStartsTutorialOnceAccepted() {
        val about = launch(AboutProjectActivity::class.java)
        click(about, R.id.conditionsButton)
        val terms = follow() as ArtStyleActivity
        assertEquals("Condiciones generales de uso", terms.supportActionBar!!.title)
        assertTrue(terms.findViewById<AppCompatTextView>(R.id.contents).text.startsWith("Condiciones generales de uso"))

        val start = about.findViewById<View>(R.id.startTutorialButton)
        val accept = about.findViewById<CheckBox>(R.id.acceptConditionsCheckBox)
        assertFalse(start.isEnabled)
        accept.performClick()
        assertTrue(start.isEnabled)
        accept.performClick()
        assertFalse(start.isEnabled)
        accept.performClick()
        click(about, R.id.startTutorialButton)
        assertEquals(TutorialActivity::class.java.name, opened())
    }

    @Test
    fun tutorialDoneOffersCreatingUser() {
        val tutorial = tutorial()
        val root = tutorial.window.decorView
        repeat(10) { button(root, "→")!!.performClick() }
        button(root, "Crear usuario")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.createUserButton).performClick()
        val next = nextActivity()
        assertEquals(CreateUserActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(CreateUserActivity.NEW_USER, false))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun tutorialSkipRegistersWithGoogleThenMain() {
        val tutorial = tutorial()
        button(tutorial.window.decorView, "Saltar")!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.createUserGoogleButton).performClick()
        val signIn = nextActivity()
        // A sign-in without an ID token is refused before any request.
        shadowOf(tutorial).receiveResult(signIn, Activity.RESULT_OK, googleResult("g-7", "eva@example.com", withToken = false))
        assertEquals("Se ha producido un error", lastToast())
        assertTrue(server.requests.isEmpty())

        shadowOf(tutorial).receiveResult(signIn, Activity.RESULT_OK, googleResult("g-7", "eva@example.com"))
        val next = nextActivity()
        assertTrue(next.getBooleanExtra(CreateUserActivity.REGISTER_GOOGLE_USER, false))
        assertTrue(tutorial.isFinishing)
        val profile = server.users.single()
        assertEquals(listOf("g-7", "eva@example.com"), listOf(profile.googleId, profile.email))

        val create = follow(next)
        click(create, R.id.createButton)
        assertEquals(MainActivity::class.java.name, opened())
        assertEquals(listOf("POST /api/v1/profile/social-sign-up", "PATCH /api/v1/profile/${profile.id}"),
            server.requests.filter { it.startsWith("POST") || it.startsWith("PATCH") })
    }

    @Test
    fun tutorialFromHomeJustCloses() {
        val tutorial = tutorial(skipToFinish = true)
        button(tutorial.window.decorView, "Finalizar")!!.performClick()
        assertTrue(tutorial.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
