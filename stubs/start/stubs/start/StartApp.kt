// The start command (README: mvn -Pstart test): starts the stand-in server of stubs/server, points the
// app at it, launches the app from its launcher activity (SplashActivity) under Robolectric, follows the
// screens it opens, then prints the screen it reaches with the texts on it and writes a PNG of that
// screen to target/start-screen.png. It ends by itself.
package stubs.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import es.jalbelor.monumai.views.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = StubServer().start()
        System.setProperty("monumai.server.url", server.url())
        System.setProperty("monumai.mapbox.url", server.url().trimEnd('/'))
        try {
            FirebaseApp.clearInstancesForTest()
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var quietSince = System.currentTimeMillis()
            val deadline = quietSince + 30_000
            // Follows each screen the app opens until none has opened for two seconds.
            while (System.currentTimeMillis() - quietSince < 2_000 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(activity).nextStartedActivity
                if (next != null) {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(next.component!!.className) as Class<Activity>
                    activity = Robolectric.buildActivity(type, next).setup().get()
                    quietSince = System.currentTimeMillis()
                }
                Thread.sleep(50)
            }
            println("Screen: ${activity.javaClass.simpleName}")
            texts(activity.window.decorView).forEach { println("  $it") }

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the screen: ${png.absolutePath}")
        } finally {
            server.shutdown()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
