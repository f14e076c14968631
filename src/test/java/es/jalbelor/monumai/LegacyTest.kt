/*
 * Checks how the app treats user data saved under older preference files. Each test writes
 * old-format JSON straight into SharedPreferences, then launches the splash or main screen against
 * the stub server. The server is seeded first, so stored ids match its records. Assertions then
 * read the requests the server recorded and what was written back under the current-user
 * preference. The last three tests check when a legacy user's pictures are linked and when the
 * user is marked as sent: only once signed in, and not while any link fails.
 */
package es.jalbelor.monumai

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.SplashActivity
import es.jalbelor.monumai.views.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Data kept by older versions of the app. */
class LegacyTest : AppTest() {

    /**
     * Stores value as Gson JSON under the key "user" in the named preference file; commit() writes
     * synchronously, so the data is on disk before the activity under test starts reading it.
     */
    private fun keepOld(file: String, value: Any) =
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("user", Gson().toJson(value)).commit()

    /**
     * Builds an old-format local user with one PictureItem per given id, each holding only its
     * server identifier, so linking can be matched against the stub server's pictures.
     */
    private fun legacyUser(vararg pictureIds: Int) = LocalUser("pepe", 1980, User.Genre.MALE, "Sevilla", "ES").apply {
        tutorialNewMonuMAIs = true
        pictureIds.forEach { id -> pictures.add(PictureItem().apply { serverIdentifier = id }) }
    }

    /**
     * Falls back to "{}" when nothing is stored, which Gson turns into a LocalUser with its
     * default serverID; the failing-link test expects 0 here.
     */
    private fun savedLegacyServerId() =
        Gson().fromJson(PreferencesManager.custom[PreferencesManager.Properties.CURRENT_USER, "{}"], LocalUser::class.java).serverID

    @Test
    fun oldUserPreferencesSignIn() {
        // The profile exists on the server before the old file is written, so its id can be stored
        // in the legacy User.
        val profile = server.addUser("ana", "ana@example.com", "secreto1")
        keepOld("newUser", User("ana", "ana@example.com", 1990, User.Genre.FEMALE, "Granada", "ES", true, true)
            .apply { serverID = profile.id })
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        // The fetch of that exact profile shows the old "newUser" file was used to sign in.
        assertTrue(server.requests.contains("GET /api/v1/profile/${profile.id}"))
    }

    @Test
    fun oldLocalUserIsSentAndItsPicturesLinked() {
        // Two pictures with no creator; their ids become the legacy user's pictures.
        val ids = (1..2).map { server.addPicture(StubServer.sampleImage(it), null).id }
        keepOld("currentuser", legacyUser(*ids.toIntArray()))
        launch(SplashActivity::class.java)
        follow()
        // The legacy user must now be the only user on the server, and its id is what both the
        // pictures and the saved preference should carry.
        val id = server.users.single().id
        waitFor("the pictures linked") { server.pictures.all { it.createdBy == id } }
        waitFor("the legacy user saved") { savedLegacyServerId() == id }

        launch(MainActivity::class.java)
        // Idles the main looper 25 times with 20 ms sleeps, about half a second, so a second round
        // of links started by MainActivity would reach the server before the count; exactly 2
        // PATCH requests means no relinking.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(2, server.requests.count { it.startsWith("PATCH /api/v1/image/") })
    }

    @Test
    fun signedOutMainWithLegacyUserOnlyGoesToWelcome() {
        keepOld("currentuser", legacyUser(server.addPicture(StubServer.sampleImage(1), null).id))
        launch(MainActivity::class.java)
        assertEquals(WelcomeActivity::class.java.name, nextActivity().component!!.className)
        // With nobody signed in, MainActivity redirects and must not try to link any picture.
        assertTrue(server.requests.none { it.startsWith("PATCH") })
    }

    @Test
    fun legacyUserIsNotMarkedWhileAPictureFailsToLink() {
        val user = signedIn().apply { tutorialNewMonuMAIs = true; save() }
        val known = server.addPicture(StubServer.sampleImage(1), null).id
        // The second id is known + 50, and the server holds only the known picture, so that link
        // fails while the first succeeds.
        keepOld("currentuser", legacyUser(known, known + 50))
        launch(MainActivity::class.java)
        waitFor("both links tried") { server.requests.count { it.startsWith("PATCH /api/v1/image/") } == 2 }
        waitFor("the known picture linked") { server.pictures.single().createdBy == user.serverID }
        // Both answers are back by now; a save after the first link alone would have shown.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // 0 means the legacy user was never written back with a server id.
        assertEquals(0, savedLegacyServerId())
    }
}
