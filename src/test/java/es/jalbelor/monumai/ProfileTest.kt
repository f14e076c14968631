/*
 * Drives the profile-related screens under Robolectric through helpers inherited from AppTest.
 * Each test signs a user in or launches a screen, clicks views by id, and then checks the started
 * intent, the shown texts and dialogs, toasts, User.current and the stub server's records. Order
 * inside a test matters. The level dialog is dismissed before the logout dialog is looked up. The
 * main looper is idled after confirming logout so the sign-out has run before User.current is
 * checked.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.AboutUsActivity
import es.jalbelor.monumai.views.activities.ArtStyleActivity
import es.jalbelor.monumai.views.activities.ConfirmPasswordActivity
import es.jalbelor.monumai.views.activities.CreateUserActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.ProfileActivity
import es.jalbelor.monumai.views.activities.ProportionsActivity
import es.jalbelor.monumai.views.activities.UpgradeProfileActivity
import es.jalbelor.monumai.views.activities.WelcomeActivity
import java.text.SimpleDateFormat
import java.util.Locale
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The profile, upgrading the profile, confirming the password, and the about us and proportions screens. */
class ProfileTest : AppTest() {

    /**
     * Clicks through the view's own listener; fails if the id is not in the activity's current
     * layout.
     */
    private fun click(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Class name of the intent's target; the !! makes an implicit intent with no component fail
     * here.
     */
    private fun opened(intent: Intent) = intent.component!!.className

    /**
     * The cast fails if the newest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun profileShowsUserLevelEditAndLogout() {
        val user = signedIn()
        // Twenty-five pictures are expected to show as level 2.5, both as text and as the rating
        // bar's stars.
        User.userPictures = MutableList(25) { PictureItem() }
        val profile = launch(ProfileActivity::class.java)
        settle()
        // Abbreviated month names carry a dot in some locales; the screen shows them without it,
        // so the expected text is built the same way.
        val date = SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault()).format(user.creationDate).replace(".", "")
        assertTrue(texts(profile).containsAll(listOf("ana", app.getString(R.string.member_from, date), "2.5")))
        assertEquals(2.5f, profile.findViewById<MaterialRatingBar>(R.id.profileRatingBar).rating)

        click(profile, R.id.profileLevelContainer)
        // Tapping the level opens an info dialog; it is dismissed so the next dialog looked up is
        // the logout confirmation.
        assertTrue(texts(latestDialog().window!!.decorView).contains(app.getString(R.string.upgrade_level_info)))
        latestDialog().dismiss()

        click(profile, R.id.editProfileButton)
        assertEquals(CreateUserActivity::class.java.name, opened(nextActivity()))

        click(profile, R.id.logoutButton)
        // The positive button confirms logout; idling the looper next lets the queued sign-out run
        // before User.current is read.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(User.current)
        follow()
        assertEquals(WelcomeActivity::class.java.name, opened(nextActivity()))
    }

    @Test
    fun logoutOnlyWithVerifiedEmail() {
        // Logout stays hidden both for an unverified address and for an account with no email at
        // all.
        signedIn(verified = false)
        assertEquals(View.GONE, launch(ProfileActivity::class.java).findViewById<View>(R.id.logoutButton).visibility)
        signedIn(email = null)
        assertEquals(View.GONE, launch(ProfileActivity::class.java).findViewById<View>(R.id.logoutButton).visibility)
    }

    @Test
    fun emailUpgradeThenConfirmPasswordOpensMain() {
        val user = signedIn(email = null)
        val upgrade = launch(UpgradeProfileActivity::class.java)
        upgrade.findViewById<EditText>(R.id.upgradeEmail).setText("ana@example.com")
        click(upgrade, R.id.upgradeButton)
        val next = nextActivity()
        assertEquals(ConfirmPasswordActivity::class.java.name, opened(next))
        assertEquals(app.getString(R.string.updated_email), lastToast())
        // The stub server holds the new address before the password has been confirmed.
        assertEquals("ana@example.com", server.user(user.serverID)!!.email)

        val confirm = follow(next)
        assertEquals("ana@example.com", confirm.findViewById<EditText>(R.id.upgradeEmail).text.toString())
        click(confirm, R.id.upgradeButton)
        // An empty password is rejected locally: the field shows the required error and no login
        // request reaches the server.
        assertEquals(app.getString(R.string.required_field), confirm.findViewById<TextInputLayout>(R.id.upgradePasswordInputLayout).error)
        assertFalse(server.requests.any { it.contains("login") })
        // The password typed is what the stub server sent to the new address.
        confirm.findViewById<EditText>(R.id.upgradePassword).setText(server.outbox("ana@example.com"))
        click(confirm, R.id.upgradeButton)
        assertEquals(MainActivity::class.java.name, opened(nextActivity()))
        assertTrue(User.current!!.emailVerified)
        // The account is upgraded in place: same server id, now verified.
        assertEquals(user.serverID, User.current!!.serverID)
    }

    @Test
    fun googleUpgradeOpensMain() {
        val user = signedIn(email = null)
        signInWithGoogle(launch(UpgradeProfileActivity::class.java), R.id.upgradeGoogleButton, "g-9", "ana@gmail.com")
        assertEquals(MainActivity::class.java.name, opened(nextActivity()))
        // The Google id is attached to the server user that was already signed in.
        assertEquals("g-9", server.user(user.serverID)!!.googleId)
        assertEquals("ana@gmail.com", User.current!!.email)
        assertTrue(User.current!!.emailVerified)
    }

    @Test
    fun confirmWithWrongPasswordStaysAndOffersEmailChange() {
        signedIn(verified = false)
        val confirm = launch(ConfirmPasswordActivity::class.java)
        confirm.findViewById<EditText>(R.id.upgradePassword).setText("otra")
        click(confirm, R.id.upgradeButton)
        // With a wrong password an error toast appears, the email stays unverified and no screen
        // is started, so the user can still change the email.
        waitFor("the error") { lastToast() == app.getString(R.string.error) }
        assertFalse(User.current!!.emailVerified)
        assertNull(shadowOf(app).nextStartedActivity)
        click(confirm, R.id.changeEmailButton)
        assertEquals(UpgradeProfileActivity::class.java.name, opened(nextActivity()))
    }

    @Test
    fun aboutUsOpensWebPageAndTerms() {
        val about = launch(AboutUsActivity::class.java)
        settle()
        click(about, R.id.more_info_button)
        val web = nextActivity()
        // More info leaves the app through an ACTION_VIEW intent for the web page.
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://about.example", web.dataString)

        click(about, R.id.terms)
        // The terms open in ArtStyleActivity, whose texts must hold the phrase checked below.
        val terms = follow()
        assertTrue(terms is ArtStyleActivity)
        assertTrue(texts(terms).any { "ciencia ciudadana" in it })
    }

    @Test
    fun proportionsScreenOpens() {
        assertTrue(texts(launch(ProportionsActivity::class.java)).contains(app.getString(R.string.proportions_info)))
    }
}
