/*
 * Exercises the home feed's latest-pictures row, the "view all" grid and the lab tab's own-picture
 * list, plus three list adapters bound with no activity at all. Pictures are seeded on the stub
 * server with or without an owner. The activity tests then click rows and check the
 * PhotoPreviewActivity intent through assertDetail. Its extras "item", "isDetailed" and
 * "isCurrentUserItem" carry the picture and whether it opens as the user's own. The lab test slows
 * only owner-filtered requests at the MockWebServer dispatcher, to catch the loader mid-load.
 */
package es.jalbelor.monumai

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.jalbelor.monumai.adapters.ArtItemAdapter
import es.jalbelor.monumai.adapters.HomeNewsItemAdapter
import es.jalbelor.monumai.adapters.NewsAdapter
import es.jalbelor.monumai.convenience.children
import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.models.PictureCategoryItem
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The latest MonuMAIs on home and the lab's own pictures. */
class ListsTest : AppTest() {

    /**
     * Marks the new-MonuMAIs and profile tips as seen and saves them before any screen starts.
     */
    private fun user(): User = signedIn().apply {
        tutorialNewMonuMAIs = true; tutorialProfile = true; save()
    }

    private fun openLab(main: MainActivity) {
        // Setting selectedItemId behaves like a tap on the lab item; executePendingTransactions
        // then runs the fragment swap at once so its views can be looked up.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_lab
        main.supportFragmentManager.executePendingTransactions()
    }

    private fun assertDetail(intent: Intent, id: Int, own: Boolean) {
        assertEquals(PhotoPreviewActivity::class.java.name, intent.component!!.className)
        assertEquals(id, (intent.getSerializableExtra("item") as PictureItem).serverIdentifier)
        assertTrue(intent.getBooleanExtra("isDetailed", false))
        assertEquals(own, intent.getBooleanExtra("isCurrentUserItem", false))
    }

    @Test
    fun latestCardsAndViewAllOpenDetails() {
        val owner = user()
        // Four pictures owned by the user; the assertions below expect newest first, so card 1 is
        // ids[2] and grid row 3 is ids[0].
        val ids = (1..4).map { server.addPicture(StubServer.sampleImage(it), owner.serverID).id }
        val main = launch(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.news_list)
        waitFor("the latest MonuMAIs") { list.childCount > 0 }
        val cards: ViewGroup = list.getChildAt(0).findViewById(R.id.imageGallery)
        // The first card's caption ends with "@" followed by the owner's username.
        assertTrue(texts(cards)[0].endsWith("@ana"))

        settle()
        cards.getChildAt(1).performClick()
        // Home opens a picture as not the user's own, even though the signed-in user owns it.
        assertDetail(nextActivity(), ids[2], false)

        settle()
        list.getChildAt(0).findViewById<View>(R.id.view_all).performClick()
        val all = follow()
        val grid = all.findViewById<RecyclerView>(R.id.monumaisList)
        // The view-all grid holds all four pictures, while the home row shows only some of them.
        assertEquals(4, grid.adapter!!.itemCount)
        settle()
        grid.getChildAt(3).performClick()
        assertDetail(nextActivity(), ids[0], false)
    }

    @Test
    fun labListsOnlyOwnPicturesAndOpensThemAsOwn() {
        val owner = user()
        server.addPicture(StubServer.sampleImage(1), server.addUser("otro").id)
        val own = (2..3).map { server.addPicture(StubServer.sampleImage(it), owner.serverID).id }
        val main = launch(MainActivity::class.java)
        // The user's pictures come late, as over a phone's network, so the loader has time to show.
        val mock = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val answer = mock.dispatcher
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer.dispatch(request).apply {
                if (request.requestUrl?.queryParameter("created_by") != null) setHeadersDelay(1, TimeUnit.SECONDS)
            }
        }
        openLab(main)
        // Advances the looper 500 ms, half the delay, so the owner's list is still pending: the
        // loader must be fully opaque and the empty panel hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1f, main.findViewById<View>(R.id.monumaisLoader).alpha)
        assertEquals(View.GONE, main.findViewById<View>(R.id.noMonumais).visibility)
        // Two rows: the other user's picture is left out of the lab.
        waitFor("the lab's pictures") { main.findViewById<RecyclerView>(R.id.monumais_list)?.childCount == 2 }
        settle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.monumaisLoader).visibility)
        main.findViewById<RecyclerView>(R.id.monumais_list).getChildAt(0).performClick()
        // Row 0 is own[1], the newer picture, and the lab opens it as the user's own.
        assertDetail(nextActivity(), own[1], true)
    }

    /** A row that a list reuses for another item shows that item only. */
    @Test
    fun recycledRowsShowOnlyTheirOwnItem() {
        // A themed RecyclerView is the parent for inflating rows, so no activity is needed.
        val parent = RecyclerView(ContextThemeWrapper(app, R.style.AppTheme)).apply { layoutManager = LinearLayoutManager(context) }
        // Creates one holder and binds every given position to it in order, so the holder ends up
        // showing the last position, as after reuse by a list.
        fun <H : RecyclerView.ViewHolder> RecyclerView.Adapter<H>.bound(vararg positions: Int): H =
            onCreateViewHolder(parent, 0).also { holder -> positions.forEach { onBindViewHolder(holder, it) } }

        fun tag(slug: String, vararg styles: PictureItem.ArtStyle) = PictureItem.ArtisticElement().apply {
            this.slug = slug; name = slug; percentage = "90"; this.styles = styles.toMutableList()
        }
        val tagged = PictureItem().apply {
            tags = mutableListOf(tag("serliana", PictureItem.ArtStyle.GOTICO, PictureItem.ArtStyle.BARROCO), tag("fronton", PictureItem.ArtStyle.MUDEJAR))
        }
        // Bound to tag 0 then tag 1, the style row must hold only MUDEJAR, with nothing left over
        // from the GOTICO and BARROCO of the first bind.
        val art = ArtItemAdapter(tagged, true).bound(0, 1)
        assertEquals(listOf(PictureItem.ArtStyle.MUDEJAR.getShortName()), texts(art.view.findViewById<View>(R.id.art_linear_layout)))

        val pictures = (1..3).map { PictureItem().apply { title = "$it"; inputThumbnailPath = "${server.url()}files/$it.jpg" } }
        // The first category has 1 picture and the second 3; after binding both, exactly 3 gallery
        // slots are visible.
        val home = HomeNewsItemAdapter(listOf(PictureCategoryItem("uno", pictures.take(1)), PictureCategoryItem("todos", pictures)), null).bound(0, 1)
        assertEquals(3, home.imageGalleryLinearLayout.children.asSequence().count { it.visibility == View.VISIBLE })

        val thumbnail = "${server.url()}files/news-${server.addNews("Obra", "Entrada", "Texto").id}.img"
        val newsAdapter = NewsAdapter(listOf(News(1, 1, "Con", "con", "", "Texto", 0, thumbnail, thumbnail),
            News(2, 1, "Sin", "sin", "", "Texto", 0, null, null)), null)
        val row = newsAdapter.bound(0)
        val image = row.view.findViewById<ImageView>(R.id.newsImage)
        fun shownWidth() = (image.drawable as BitmapDrawable).bitmap.width
        // Each poll runs settle(1) so the download can progress; 640 px is the width the loaded
        // bitmap must reach.
        waitFor("the thumbnail") { settle(1); shownWidth() == 640 }
        // Rebinding the same row to the item with null thumbnails must replace the loaded bitmap
        // with the app logo, compared here by bitmap width.
        newsAdapter.onBindViewHolder(row, 1)
        assertEquals((ContextCompat.getDrawable(app, R.drawable.monumai_logo) as BitmapDrawable).bitmap.width, shownWidth())
    }

    @Test
    fun labWithoutPicturesShowsEmptyPanel() {
        user()
        // The only picture belongs to another user, so the lab's list comes back empty.
        server.addPicture(StubServer.sampleImage(1), server.addUser("otro").id)
        val main = launch(MainActivity::class.java)
        openLab(main)
        waitFor("the empty panel") { main.findViewById<View>(R.id.noMonumais)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.monumais_list).visibility)
    }
}
