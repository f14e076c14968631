package es.jalbelor.monumai

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.reflect.Modifier
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.FirebaseApp
import com.squareup.picasso.PicassoProvider
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.fragments.HomeFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/**
 * Base of the app's tests: the app under Robolectric, pointed at a fresh stand-in server, with the
 * app's shared state (companion objects live as long as the test JVM) reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A new server for each test, so users and requests never carry over.
     */
    lateinit var server: StubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startApp() {
        server = StubServer().start()
        // Set before any activity starts, because the app reads these to reach the server.
        // MapActivity uses the second one as its static-map base URL.
        System.setProperty("monumai.server.url", server.url())
        System.setProperty("monumai.mapbox.url", server.url().trimEnd('/'))
        // Drops Firebase instances left by an earlier test in the same JVM.
        FirebaseApp.clearInstancesForTest()
        // Robolectric starts no content providers; Picasso gets its context from this one.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "es.jalbelor.monumai.com.squareup.picasso")
        PreferencesManager.initializeFrom(app)
        User.current = null
        User.userPictures = mutableListOf()
        LocalUser.current = null
        PictureItem.current = null
        HomeFragment.pictureItems = emptyList()
        MainActivity.opened = false
        ViewUtils.resetPreventTime()
        ServiceManager.news = emptyList()
        ServiceManager.notifications = emptyList()
        // These two caches are private, so they are cleared by reflection. Renaming either field
        // makes getDeclaredField throw and every test fail at setup.
        for (cache in listOf("pictureRetrievalResult", "pictureIndividualRetrievalResult")) {
            ServiceManager::class.java.getDeclaredField(cache).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper, as a phone would, until the condition holds (server answers come on OkHttp's threads). */
    fun waitFor(what: String = "condition", seconds: Int = 15, condition: () -> Boolean) {
        // Example: the default of 15 seconds gives a 15000 ms deadline.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Posted work runs before each check, and the sleep gives OkHttp's threads time to
            // answer.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** A signed-up user known to both the server and the app, as after a login. */
    fun signedIn(email: String? = "ana@example.com", verified: Boolean = true): User {
        // The server's ID is copied into the app user so later requests match this profile.
        val profile = server.addUser("ana", email, "secreto1", verified)
        // A null email is stored as null on the server but as "" in the app.
        return User("ana", email ?: "", 1990, User.Genre.FEMALE, "Granada", "ES", true, verified).apply {
            serverID = profile.id
            save()
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** The next activity the app starts, waited for. */
    fun nextActivity(): Intent {
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so repeated calls walk through the
        // started activities in order.
        waitFor("an activity to start") { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** Starts the activity that the app asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(intent: Intent = nextActivity()): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** Runs the main looper's clock on, so delayed work (animations, dialogs, the double-tap guard) happens. */
    fun settle(seconds: Long = 2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** What the Google sign-in screen hands back: an account for sub and email, with an ID token unless told otherwise. */
    fun googleResult(sub: String, email: String, withToken: Boolean = true): Intent {
        val json = JSONObject().put("email", email).put("id", sub).put("obfuscatedIdentifier", sub)
            .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString()).put("grantedScopes", JSONArray().put("email"))
        if (withToken) json.put("tokenId", StubServer.idToken(sub, email))
        // The account's JSON factory is found by its shape: static, taking a String, returning the
        // account. single() fails unless exactly one method matches.
        val factory = GoogleSignInAccount::class.java.declaredMethods.single {
            Modifier.isStatic(it.modifiers) && it.returnType == GoogleSignInAccount::class.java &&
                it.parameterTypes.contentEquals(arrayOf(String::class.java))
        }
        return Intent().putExtra("googleSignInAccount", factory.invoke(null, json.toString()) as GoogleSignInAccount)
    }

    /** Taps the Google button and hands the activity the sign-in screen's result. */
    fun signInWithGoogle(activity: Activity, button: Int, sub: String, email: String) {
        activity.findViewById<View>(button).performClick()
        // The result request is taken first. The same start is then drained from the plain list so
        // later checks don't see it.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the sign-in screen, which goes nowhere here
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, googleResult(sub, email))
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Every visible text under the view. */
    fun texts(view: View): List<String> = when {
        // Hidden views are skipped along with all their children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)
}
