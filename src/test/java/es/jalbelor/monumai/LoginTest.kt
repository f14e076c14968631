/*
 * Drives LoginActivity by filling its fields and clicking, with accounts seeded on the stub
 * server. The tests then check the next activity, the stored current user and any error shown. A
 * successful email login is confirmed by clearing User.current and reloading it from storage, so
 * what is checked is the persisted user rather than the one in memory. Google sign-in goes through
 * the signInWithGoogle helper, with the same google id set on the server account.
 */
package es.jalbelor.monumai

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.LoginActivity
import es.jalbelor.monumai.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Logging in with email and password, or with Google. */
class LoginTest : AppTest() {

    /**
     * Types both fields and clicks login on a freshly launched LoginActivity, returning it for
     * later checks.
     */
    private fun logIn(email: String, password: String): LoginActivity = launch(LoginActivity::class.java).apply {
        findViewById<EditText>(R.id.loginEmail).setText(email)
        findViewById<EditText>(R.id.loginPassword).setText(password)
        findViewById<View>(R.id.loginButton).performClick()
    }

    @Test
    fun emailLoginOpensMain() {
        val profile = server.addUser("ana", "ana@example.com", "secreto1")
        val login = logIn("ana@example.com", "secreto1")
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(login.isFinishing)
        // Dropping the in-memory user before loadCurrentUser proves the login was saved.
        User.current = null
        User.loadCurrentUser(app)
        assertEquals(profile.id, User.current!!.serverID)
        assertEquals("ana", User.current!!.username)
    }

    @Test
    fun invalidFormIsNotSent() {
        // Both fields empty: each layout shows the required-field error.
        val login = logIn("", "")
        val emailLayout = login.findViewById<TextInputLayout>(R.id.loginEmailInputLayout)
        val passwordLayout = login.findViewById<TextInputLayout>(R.id.loginPasswordInputLayout)
        assertEquals(app.getString(R.string.required_field), emailLayout.error)
        assertEquals(app.getString(R.string.required_field), passwordLayout.error)

        login.findViewById<EditText>(R.id.loginEmail).setText("ana@")
        login.findViewById<EditText>(R.id.loginPassword).setText("secreto1")
        login.findViewById<View>(R.id.loginButton).performClick()
        // A malformed email gets the email error, and the now-filled password loses its error.
        assertEquals(app.getString(R.string.error_email), emailLayout.error)
        assertNull(passwordLayout.error)
        assertNull("no login sent", ShadowDialog.getLatestDialog())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        server.addUser("ana", "ana@example.com", "secreto1")
        logIn("ana@example.com", "otra")
        // The toast text must equal the app's error_login string, and the literal server message
        // must have been shown as well.
        waitFor("the login error") { lastToast() == app.getString(R.string.error_login) }
        assertTrue(ShadowToast.showedToast("Email o contraseña incorrectos"))
        assertNull(User.current)
        // A failed login leaves no current user and starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun googleLoginOpensMain() {
        // The googleId "g-7" set here is the same id signInWithGoogle hands in, so the server can
        // match the account.
        val profile = server.addUser("ana", "ana@gmail.com").apply { googleId = "g-7" }
        signInWithGoogle(launch(LoginActivity::class.java), R.id.loginGoogleButton, "g-7", "ana@gmail.com")
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(server.requests.contains("POST /api/v1/profile/social-login"))
        assertEquals(profile.id, User.current!!.serverID)
    }
}
