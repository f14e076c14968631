/*
 * Robolectric tests of account screens against AppTest's stub server. Each test types into fields,
 * picks spinner entries by their shown text and clicks buttons. It then checks the server's stored
 * users, requests and outbox, along with the last toast, User.current and the next started
 * activity. Any step that needs a server answer goes through waitFor, because those answers arrive
 * on other threads.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.view.View
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.CreateUserActivity
import es.jalbelor.monumai.views.activities.ForgotPasswordActivity
import es.jalbelor.monumai.views.activities.LoginActivity
import es.jalbelor.monumai.views.activities.ProfileActivity
import es.jalbelor.monumai.views.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Creating and editing a profile, recovering the password. */
class AccountTest : AppTest() {

    /**
     * Selects the first adapter position whose item equals the text. If no entry matches, first
     * throws NoSuchElementException, so a renamed option fails the test right here.
     */
    private fun Spinner.pick(text: String) = setSelection((0 until adapter.count).first { adapter.getItem(it) == text })

    /**
     * Sets the text directly instead of typing keystrokes, so it also reaches a field the layout
     * disables.
     */
    private fun View.type(id: Int, text: String) = findViewById<TextInputEditText>(id).setText(text)

    /**
     * Returns null when the layout shows no error.
     */
    private fun View.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /**
     * The NEW_USER extra opens the creation form. changedEmailChainsPasswordRecovery launches
     * without it and edits the signed-in user instead.
     */
    private fun newUserScreen() =
        launch(CreateUserActivity::class.java, Intent(app, CreateUserActivity::class.java).putExtra(CreateUserActivity.NEW_USER, true))

    @Test
    fun newUserIsSentThenLoggedOutToWelcome() {
        // The username is padded with spaces to check that it gets trimmed: the server must store
        // "luis". The spinner's "Hombre" must be stored as "Male".
        val screen = newUserScreen().window.decorView
        screen.type(R.id.usernameInput, " luis ")
        screen.type(R.id.emailInput, "luis@example.com")
        screen.findViewById<Spinner>(R.id.birthYearSpinner).pick("1985")
        screen.findViewById<Spinner>(R.id.genreSpinner).pick("Hombre")
        screen.findViewById<Spinner>(R.id.citySpinner).pick("Sevilla")
        screen.findViewById<View>(R.id.createButton).performClick()

        // After creating the user, the app logs out (User.current is null) and goes to the welcome
        // screen.
        assertEquals(WelcomeActivity::class.java.name, nextActivity().component!!.className)
        val profile = server.users.single()
        assertEquals(listOf("luis", "luis@example.com", 1985, "Male", "Sevilla"),
            listOf(profile.name, profile.email, profile.birthYear, profile.gender, profile.city))
        assertNotNull(server.outbox("luis@example.com"))
        assertEquals("Perfil almacenado", lastToast())
        assertNull(User.current)
    }

    /**
     * The first two rounds must be refused on the device: no request reaches the server and the
     * button stays enabled. Only the taken email needs the server to refuse it.
     */
    @Test
    fun newUserIsRefusedOnBadFieldsOrTakenEmail() {
        val screen = newUserScreen().window.decorView
        val create = screen.findViewById<View>(R.id.createButton)
        screen.type(R.id.usernameInput, "luis garcia")
        screen.type(R.id.emailInput, "luis@")
        create.performClick()
        // "luis garcia" contains a space, and "luis@" has no domain.
        assertEquals("El nombre de usuario no puede contener espacios", screen.error(R.id.usernameInputInputLayout))
        assertEquals("Correo electrónico no válido", screen.error(R.id.emailInputLayout))

        screen.type(R.id.usernameInput, "")
        // A lone space counts as empty, so the input is trimmed before the required-field check.
        screen.type(R.id.emailInput, " ")
        create.performClick()
        assertEquals("Campo obligatorio", screen.error(R.id.usernameInputInputLayout))
        assertEquals("Campo obligatorio", screen.error(R.id.emailInputLayout))
        assertTrue(create.isEnabled)
        assertTrue(server.requests.isEmpty())

        // Another user already holds this email, so it passes local checks and only the server can
        // refuse it.
        server.addUser("otro", "luis@example.com", "secreto1")
        screen.type(R.id.usernameInput, "luis")
        screen.type(R.id.emailInput, "luis@example.com")
        create.performClick()
        waitFor("the refusal") { lastToast() == "El email ya está registrado" }
        assertTrue(create.isEnabled)
        assertEquals(1, server.users.size)
        // After the refusal, no screen is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun profileEditIsPrefilledAndPatched() {
        val user = signedIn()
        val profile = launch(ProfileActivity::class.java)
        // Runs delayed work, including the double-tap guard, so the following click is not
        // swallowed.
        settle()
        profile.findViewById<View>(R.id.editProfileButton).performClick()
        val edit = follow()
        val screen = edit.window.decorView
        val email = screen.findViewById<TextInputEditText>(R.id.emailInput)
        assertEquals("ana", screen.findViewById<TextInputEditText>(R.id.usernameInput).text.toString())
        assertEquals("ana@example.com", email.text.toString())
        assertFalse(email.isEnabled)
        assertEquals(listOf("1990", "Mujer", "Granada"), listOf(R.id.birthYearSpinner, R.id.genreSpinner, R.id.citySpinner)
            .map { screen.findViewById<Spinner>(it).selectedItem })

        screen.type(R.id.usernameInput, "anita")
        screen.findViewById<Spinner>(R.id.citySpinner).pick("Sevilla")
        screen.findViewById<View>(R.id.createButton).performClick()
        waitFor("the edit screen to close") { edit.isFinishing }
        val stored = server.user(user.serverID)!!
        // Birth year and gender must survive an edit that changes only name and city.
        assertEquals(listOf("anita", "Sevilla", 1990, "Female"), listOf(stored.name, stored.city, stored.birthYear, stored.gender))
        assertTrue(server.requests.contains("PATCH /api/v1/profile/${user.serverID}"))
        assertNull(server.outbox("ana@example.com"))
        assertEquals("anita", User.current!!.username)
        assertEquals("Perfil guardado", lastToast())
    }

    @Test
    fun changedEmailChainsPasswordRecovery() {
        val user = signedIn()
        val edit = launch(CreateUserActivity::class.java)
        // The layout locks a known email; the text is set directly to reach sendProfile's reset branch.
        edit.window.decorView.type(R.id.emailInput, "ana.nueva@example.com")
        edit.findViewById<View>(R.id.createButton).performClick()
        waitFor("the edit screen to close") { edit.isFinishing }
        // A new email must reach the server, receive a recovery mail and also update User.current.
        assertEquals("ana.nueva@example.com", server.user(user.serverID)!!.email)
        assertNotNull(server.outbox("ana.nueva@example.com"))
        assertEquals("ana.nueva@example.com", User.current!!.email)
        assertEquals("Perfil almacenado", lastToast())
    }

    @Test
    fun forgotPasswordMailsANewOneAndGoesBack() {
        server.addUser("ana", "ana@example.com", "secreto1")
        val login = launch(LoginActivity::class.java)
        settle()
        login.findViewById<View>(R.id.loginForgotPassword).performClick()
        val forgot = follow()
        // The spaces around the address must be trimmed before the lookup, or the known user would
        // not be found.
        forgot.window.decorView.type(R.id.recoverEmail, " ana@example.com ")
        forgot.findViewById<View>(R.id.recoverPassword).performClick()
        waitFor("the screen to close") { forgot.isFinishing }
        assertEquals("Te hemos enviado un correo para recuperar tu contraseña", lastToast())
        assertNotNull(server.outbox("ana@example.com"))
    }

    @Test
    fun forgotPasswordRefusesBadOrUnknownEmail() {
        val forgot = launch(ForgotPasswordActivity::class.java)
        val screen = forgot.window.decorView
        val recover = screen.findViewById<View>(R.id.recoverPassword)
        recover.performClick()
        assertEquals("Campo obligatorio", screen.error(R.id.recoverEmailInputLayout))
        screen.type(R.id.recoverEmail, "ana@")
        recover.performClick()
        assertEquals("Correo electrónico no válido", screen.error(R.id.recoverEmailInputLayout))
        assertTrue(server.requests.isEmpty())

        screen.type(R.id.recoverEmail, "nadie@example.com")
        recover.performClick()
        waitFor("the server's refusal") { lastToast() == "No hay ningún usuario con ese email" }
        assertFalse(forgot.isFinishing)
    }
}
