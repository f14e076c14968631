package es.jalbelor.monumai

import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.PictureClassificationResult
import es.jalbelor.monumai.network.PictureRetrievalResult
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.views.activities.ForgotPasswordActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** ServiceManager's caches and how it reads the server's error bodies. */
class ServiceManagerTest : AppTest() {

    @Test
    fun pictureListIsCachedUntilForced() {
        server.addPicture(StubServer.sampleImage(1), null)
        val screen = launch(ForgotPasswordActivity::class.java)
        fun load(force: Boolean, createdBy: String = ""): PictureRetrievalResult {
            var result: PictureRetrievalResult? = null
            ServiceManager.getPictures(createdBy, force, false, screen) { result = it }
            waitFor("the pictures") { result != null }
            return result!!
        }
        fun asked() = server.requests.count { it == "GET /api/v1/image" }
        val first = load(false)
        assertEquals(1, first.pictureItems.size)
        assertSame(first, load(false))
        assertEquals(1, asked())
        server.addPicture(StubServer.sampleImage(2), null)
        assertEquals(2, load(true).pictureItems.size)
        assertEquals(2, asked())
        // One user's pictures are never answered from the cached full list.
        val eva = server.addUser("eva").id
        val hers = server.addPicture(StubServer.sampleImage(3), eva).id
        assertEquals(listOf(hers), load(false, eva.toString()).pictureItems.map { it.serverIdentifier })
    }

    /** Each failed request completes once, with false or null, and closes its progress dialog. */
    @Test
    fun failuresCompleteOnce() {
        val screen = launch(ForgotPasswordActivity::class.java)
        fun <T> answers(call: ((T) -> Unit) -> Unit): List<T> {
            val results = mutableListOf<T>()
            call { results.add(it) }
            waitFor("the answer") { results.isNotEmpty() }
            return results
        }
        val other = MockWebServer()
        other.enqueue(MockResponse().setResponseCode(500))
        other.enqueue(MockResponse().setBody("""{"success": false}"""))
        other.enqueue(MockResponse().setBody("""{"success": true, "data": {"id": 5}}"""))
        other.enqueue(MockResponse().setResponseCode(500)) // the password recovery
        other.enqueue(MockResponse().setResponseCode(500))
        other.start()
        System.setProperty("monumai.server.url", other.url("/").toString())
        val user = User("eva", "eva@example.com", 1990, User.Genre.FEMALE, "Granada", "ES", true, true)
        assertEquals(listOf(false), answers<Boolean> { ServiceManager.sendProfile(user, screen, false, true, false, it) })
        assertEquals(listOf(false), answers<Boolean> { ServiceManager.sendProfile(user, screen, false, true, true, it) })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        user.serverID = 5
        assertEquals(listOf(false), answers<Boolean> { ServiceManager.sendProfile(user, screen, true, false, false, it) })
        val image = File(app.cacheDir, "upload.jpg").apply { writeBytes(StubServer.sampleImage(1)) }
        assertEquals(listOf(null), answers<PictureClassificationResult?> { ServiceManager.sendPicture(user, image, screen, it) })
        other.shutdown()
        assertEquals(listOf(false), answers<Boolean> { ServiceManager.sendProportion(1, 0, 0, 0, 10, 10, screen, it) })
    }

    @Test
    fun emptyNewsAndNotificationsAskTheServerAgain() {
        fun check(path: String, fetch: (Boolean, (Boolean) -> Unit) -> Unit, add: () -> Unit) {
            fun call(force: Boolean): Boolean {
                var result: Boolean? = null
                fetch(force) { result = it }
                waitFor(path) { result != null }
                return result!!
            }
            fun asked() = server.requests.count { it == path }
            call(false)
            add()
            assertTrue(call(false)) // the empty list did not count as loaded
            assertEquals(2, asked())
            assertTrue(call(false))
            assertEquals(2, asked())
            call(true)
            assertEquals(3, asked())
        }
        check("GET /api/v1/blog-post", { force, done -> ServiceManager.getNews(force, done) }) {
            server.addNews("Obra", "Entrada", "Texto")
        }
        check("GET /api/v1/notification", { force, done -> ServiceManager.getNotifications(force, done) }) {
            server.addNotification("Aviso", "Texto")
        }
    }

    /** The server's own message ({"data": ["{\"message\": ...}"]}) is shown by the login and recovery tests. */
    @Test
    fun errorBodyFallbacks() {
        val screen = launch(ForgotPasswordActivity::class.java)
        fun recover(): Boolean {
            var result: Boolean? = null
            ServiceManager.forgotPassword("ana@example.com", screen) { result = it }
            waitFor("the recovery answer") { result != null }
            return result!!
        }
        val other = MockWebServer()
        other.enqueue(MockResponse().setResponseCode(500).setBody("<html>Error</html>"))
        other.enqueue(MockResponse().setResponseCode(400).setBody("""{"message": "Otro formato"}"""))
        other.enqueue(MockResponse().setResponseCode(500))
        other.start()
        System.setProperty("monumai.server.url", other.url("/").toString())
        try {
            repeat(2) {
                val shown = ShadowToast.shownToastCount()
                assertEquals(false, recover())
                assertEquals(shown + 1, ShadowToast.shownToastCount())
                assertEquals(app.getString(R.string.error), lastToast())
            }
            val shown = ShadowToast.shownToastCount()
            assertEquals(false, recover()) // no error body: no toast
            assertEquals(shown, ShadowToast.shownToastCount())
        } finally {
            other.shutdown()
        }
    }
}
