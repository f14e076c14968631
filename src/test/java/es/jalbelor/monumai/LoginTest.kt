package es.jalbelor.monumai

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.LoginActivity
import es.jalbelor.monumai.views.activities.MainActivity
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Jobs 7 and 8: logging in with email and password, or with Google. */
class LoginTest : AppTest() {

    companion object {
        /** What the Google sign-in screen hands back: an account carrying an ID token for sub and email. */
        fun googleResult(sub: String, email: String): Intent {
            val json = JSONObject().put("tokenId", StubServer.idToken(sub, email)).put("email", email).put("id", sub)
                .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
                .put("obfuscatedIdentifier", sub).put("grantedScopes", JSONArray().put("email"))
            val factory = GoogleSignInAccount::class.java.declaredMethods.single {
                Modifier.isStatic(it.modifiers) && it.returnType == GoogleSignInAccount::class.java &&
                    it.parameterTypes.contentEquals(arrayOf(String::class.java))
            }
            return Intent().putExtra("googleSignInAccount", factory.invoke(null, json.toString()) as GoogleSignInAccount)
        }

        /** Taps the Google button and hands the activity the sign-in screen's result. */
        fun signInWithGoogle(activity: Activity, button: Int, sub: String, email: String) {
            activity.findViewById<View>(button).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).nextStartedActivity // the sign-in screen, which goes nowhere here
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, googleResult(sub, email))
        }
    }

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
        User.current = null
        User.loadCurrentUser(app)
        assertEquals(profile.id, User.current!!.serverID)
        assertEquals("ana", User.current!!.username)
    }

    @Test
    fun invalidFormIsNotSent() {
        val login = logIn("", "")
        val emailLayout = login.findViewById<TextInputLayout>(R.id.loginEmailInputLayout)
        val passwordLayout = login.findViewById<TextInputLayout>(R.id.loginPasswordInputLayout)
        assertEquals(app.getString(R.string.required_field), emailLayout.error)
        assertEquals(app.getString(R.string.required_field), passwordLayout.error)

        login.findViewById<EditText>(R.id.loginEmail).setText("ana@")
        login.findViewById<EditText>(R.id.loginPassword).setText("secreto1")
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(app.getString(R.string.error_email), emailLayout.error)
        assertNull(passwordLayout.error)
        assertNull("no login sent", ShadowDialog.getLatestDialog())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        server.addUser("ana", "ana@example.com", "secreto1")
        logIn("ana@example.com", "otra")
        waitFor("the login error") { lastToast() == app.getString(R.string.error_login) }
        assertTrue(ShadowToast.showedToast("Email o contraseña incorrectos"))
        assertNull(User.current)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun googleLoginOpensMain() {
        val profile = server.addUser("ana", "ana@gmail.com").apply { googleId = "g-7" }
        signInWithGoogle(launch(LoginActivity::class.java), R.id.loginGoogleButton, "g-7", "ana@gmail.com")
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(server.requests.contains("POST /api/v1/profile/social-login"))
        assertEquals(profile.id, User.current!!.serverID)
    }
}
