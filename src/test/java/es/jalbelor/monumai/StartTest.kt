package es.jalbelor.monumai

import android.content.Context
import android.net.ConnectivityManager
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.SplashActivity
import es.jalbelor.monumai.views.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The launcher decides where the app starts. */
class StartTest : AppTest() {

    @Test
    fun withoutUserOpensWelcome() {
        launch(SplashActivity::class.java)
        assertEquals(WelcomeActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun knownUserGetsProfileThenMain() {
        val user = signedIn()
        User.current = null
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(server.requests.contains("GET /api/v1/profile/${user.serverID}"))
    }

    @Test
    fun legacyUserWithoutServerIdIsSentFirst() {
        LocalUser("pepe", 1980, User.Genre.MALE, "Sevilla", "ES").save()
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertEquals("pepe", server.users.single().name)
        assertEquals(server.users.single().id, User.current!!.serverID)
    }

    @Test
    fun withoutNetworkOffersRetry() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch(SplashActivity::class.java)
        waitFor("the retry button") { texts(splash).any { it.isNotEmpty() } }
        assertTrue(splash.findViewById<android.view.View>(R.id.retryConnectionButton).hasOnClickListeners())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
