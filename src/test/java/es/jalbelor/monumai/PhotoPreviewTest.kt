/*
 * Tests PhotoPreviewActivity in its two modes. With isDetailed false it collects feedback on a
 * fresh result, sending the user's verdict, styles and place to the stub server. With isDetailed
 * true it shows a stored picture's detail: viewer, art elements, share, delete, proportions and
 * map. Before each test a signed-in user has the proportions tip saved as seen, and the
 * PictureItem is fetched as the lab does, through ServiceManager.getPictures for a seeded server
 * picture. Location tests drive Robolectric's LocationManager shadow and the place picker started
 * for result, handing the picker's result back to the preview with receiveResult.
 */
package es.jalbelor.monumai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocompleteActivity
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.views.activities.ArtElementActivity
import es.jalbelor.monumai.views.activities.ArtStyleActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.MapActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import es.jalbelor.monumai.views.activities.PhotoProportionsActivity
import es.jalbelor.monumai.views.fragments.PhotoFragment
import es.jalbelor.monumai.views.fragments.UserFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Feedback on a new picture, its location, and the detail of a stored picture. */
class PhotoPreviewTest : AppTest() {

    private lateinit var user: User
    /**
     * A getter, so each use fetches the LocationManager whose shadow sets providers and simulated
     * fixes.
     */
    private val locations get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun signIn() {
        user = signedIn().apply {
            tutorialProportions = true
            save()
        }
    }

    /** The user's pictures, as the lab gets them from the server. */
    private fun pictures(place: String? = null): List<PictureItem> {
        // Latitude and longitude are sent only when a place is given; otherwise the picture has no
        // place or coordinates.
        server.addPicture(StubServer.sampleImage(5), user.serverID, place, place?.let { 37.1761 }, place?.let { -3.5881 })
        var done = false
        // The callback sets done, which waitFor polls; the themed context lets the call run
        // without an activity.
        ServiceManager.getPictures(user.serverID.toString(), force = true, showDialog = false,
            context = ContextThemeWrapper(app, R.style.AppTheme)) { done = true }
        waitFor("the pictures") { done }
        // toList returns a copy, so later changes to User.userPictures by the app do not alter the
        // returned list.
        return User.userPictures.toList()
    }

    /**
     * own defaults to detailed: a detail opens as the user's own unless stated, and a fresh
     * preview as not own.
     */
    private fun preview(item: PictureItem, detailed: Boolean = false, own: Boolean = detailed) =
        Intent(app, PhotoPreviewActivity::class.java).putExtra("item", item).putExtra("isDetailed", detailed)
            .putExtra("isCurrentUserItem", own)

    private fun open(item: PictureItem, detailed: Boolean = false, own: Boolean = detailed) =
        launch(PhotoPreviewActivity::class.java, preview(item, detailed, own))

    /**
     * Settles before the click and idles the main looper after it, so work posted by the click has
     * run before the next check.
     */
    private fun click(view: View) {
        settle()
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that checks root first and returns the first view of the type, or null
     * when there is none.
     */
    private fun <T : View> find(type: Class<T>, root: View): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(type, root.getChildAt(it)) }
        else -> null
    }

    private inline fun <reified T : View> find(root: View): T? = find(T::class.java, root)

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idles after the click so the dialog's handlers run before the caller looks at it.
     */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Taps save, then "yes" in the feedback dialog; the preview finishing shows the feedback went
     * through.
     */
    private fun sendYes(preview: Activity) {
        click(preview.findViewById(R.id.save_monumai))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.feedbackYesButton))
        waitFor("the preview to close") { preview.isFinishing }
    }

    /** Waits for the place picker (skipping the permission request), picks its first place and hands the result back. */
    private fun pickFirstPlace(preview: Activity): String {
        var request: Intent? = null
        waitFor("the place picker") {
            // Intents started for result with no component are passed over, and polling goes on
            // until the picker's intent appears.
            request = shadowOf(preview).nextStartedActivityForResult?.intent?.takeIf { it.component != null }
            request != null
        }
        return pickFirstPlace(preview, request!!).first()
    }

    /** Opens the picker asked for by request, searches typed when given, picks the first entry and hands it back; gives every entry shown. */
    private fun pickFirstPlace(preview: Activity, request: Intent, typed: String? = null): List<String> {
        // Starts the picker activity from the intent the preview asked for.
        val picker = follow(request)
        val list = find<ListView>(picker.window.decorView)!!
        if (typed != null) {
            // Types the query and fires the IME search action, as the keyboard's search key would.
            find<EditText>(picker.window.decorView)!!.apply { setText(typed) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitFor("the typed search's answer") { list.adapter.count > 0 }
        }
        val shown = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Clicking position 0 makes the picker set its result, which is then delivered under the
        // same request intent.
        list.performItemClick(null, 0, 0)
        shadowOf(preview).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return shown
    }

    private fun locationButton(preview: Activity) = preview.findViewById<Button>(R.id.locationButton)

    @Test
    fun confirmedResultIsSentAtOnceThenLabIsShown() {
        // Empties User.userPictures so the test can see that sending adds the picture back.
        val item = pictures().single()
        User.userPictures = mutableListOf()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Starting with REQUEST_CREATED_MONUMAI lets MainActivity recognise the result later.
        main.startActivityForResult(preview(item), PhotoFragment.REQUEST_CREATED_MONUMAI)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val preview = follow(request)
        sendYes(preview)
        // A "yes" is sent as user_feedback 1, and the picture is added to the user's list before
        // MainActivity gets the result.
        assertEquals(1, server.feedback.single()["user_feedback"].asInt)
        assertEquals(item, User.userPictures.single())

        controller.pause().stop()
        // The result arrives while MainActivity is stopped; after restart and resume it must show
        // the lab.
        shadowOf(main).receiveResult(request, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        controller.restart().resume()
        assertEquals(R.id.navigation_lab, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment)
    }

    @Test
    fun wrongOrPartialResultAsksForStylesFirst() {
        val preview = open(pictures().single())
        click(preview.findViewById(R.id.save_monumai))
        val feedback = ShadowDialog.getLatestDialog()
        click(feedback.findViewById(R.id.feedbackNoButton))
        // "No" hides the feedback dialog behind an alert whose neutral button brings the feedback
        // back.
        assertFalse(feedback.isShowing)
        press(latestAlert(), AlertDialog.BUTTON_NEUTRAL)
        assertTrue(feedback.isShowing)

        click(feedback.findViewById(R.id.feedbackPartialButton))
        val styles = latestAlert()
        // Positive with no style chosen keeps the styles dialog open and sends nothing.
        press(styles, AlertDialog.BUTTON_POSITIVE)
        assertTrue(styles.isShowing)
        assertTrue(server.feedback.isEmpty())
        // Picks GOTICO by its ordinal; the partial answer must go out as user_feedback 2 with
        // user_style_ids "[2]".
        styles.listView.performItemClick(null, PictureItem.ArtStyle.GOTICO.ordinal, 0)
        press(styles, AlertDialog.BUTTON_POSITIVE)
        waitFor("the preview to close") { preview.isFinishing }
        val sent = server.feedback.single()
        assertEquals(2, sent["user_feedback"].asInt)
        assertEquals("[2]", sent["user_style_ids"].asString)
    }

    @Test
    fun devicePositionIsGeocodedPickedShownAndSent() {
        server.addPlace("Alhambra", 37.1761, -3.5881, "Granada")
        server.addPlace("Catedral", 37.1765, -3.5995)
        val preview = open(pictures().single())
        // With GPS enabled, the device's position is used, which first needs the location
        // permission.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(locationButton(preview))
        val asked = shadowOf(preview).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Grants every requested permission, then reports the result directly; 0 in each slot is
        // PERMISSION_GRANTED.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.1762
            longitude = -3.5879
        })
        assertEquals("Alhambra, Granada", pickFirstPlace(preview))
        // The reverse-geocoding request starts with the longitude of the simulated fix.
        assertTrue(server.requests.any { it.startsWith("GET /geocoding/v5/mapbox.places/-3.5879") })
        // The picker entry reads "name, city", while the button shows only the name.
        assertEquals("Alhambra", locationButton(preview).text)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.locationClearButton).visibility)

        sendYes(preview)
        val picture = server.pictures.single()
        assertEquals("Alhambra", picture.place)
        // The saved coordinates are the place's, 37.1761 and -3.5881, not the device fix of
        // 37.1762 and -3.5879.
        assertEquals(37.1761, picture.latitude!!, 1e-6)
        assertEquals(-3.5881, picture.longitude!!, 1e-6)
    }

    @Test
    fun photoPositionNeedsNoDeviceAndClearDropsThePlace() {
        server.addPlace("Catedral", 37.1765, -3.5995)
        // The photo's own position is set, so no device fix or permission is needed.
        val item = pictures().single().apply {
            tmpLatitude = 37.1766
            tmpLongitude = -3.5994
        }
        val preview = open(item)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(locationButton(preview))
        assertEquals("Catedral", pickFirstPlace(preview))
        assertNull(shadowOf(preview).lastRequestedPermission)
        assertEquals("Catedral", locationButton(preview).text)

        click(preview.findViewById(R.id.locationClearButton))
        // Advances the main looper by a second before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.add_location), locationButton(preview).text)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.locationClearButton).visibility)
        sendYes(preview)
        // After clearing, the feedback has no "place" key and the server picture has no place.
        assertFalse(server.feedback.single().has("place"))
        assertNull(server.pictures.single().place)
    }

    @Test
    fun disabledLocationOffersSettingsOrManualSearch() {
        server.addPlace("Alhambra", 37.1761, -3.5881, "Granada")
        server.addPlace("Catedral", 37.1765, -3.5995)
        val preview = open(pictures().single())
        // With GPS off, an alert offers a manual search (neutral) or the location settings
        // (positive).
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(locationButton(preview))
        press(latestAlert(), AlertDialog.BUTTON_NEUTRAL)
        val picker = shadowOf(preview).nextStartedActivityForResult.intent
        assertEquals(PlaceAutocompleteActivity::class.java.name, picker.component!!.className)
        // The manual path starts PlaceAutocompleteActivity without any reverse geocoding.
        assertFalse(server.requests.any { it.contains("geocoding") })

        // Clears the queue so nextActivity returns the settings intent and not the picker.
        shadowOf(app).clearNextStartedActivities()
        click(locationButton(preview))
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().action)

        // Reuses the picker intent taken earlier and searches "alham", which must list only the
        // first place.
        assertEquals(listOf("Alhambra, Granada"), pickFirstPlace(preview, picker, "alham"))
        assertEquals("Alhambra", locationButton(preview).text)
    }

    @Test
    fun detailShowsBothImagesInViewerAndOpensElementAndStyle() {
        val item = pictures().single()
        val preview = open(item, detailed = true)
        // The save button is hidden in the detail.
        assertEquals(View.GONE, preview.findViewById<View>(R.id.save_monumai).visibility)
        click(find<ImageView>(preview.findViewById(R.id.imageSlider))!!)
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(texts(viewer.window!!.decorView).contains(app.getString(R.string.processed_image)))
        // The viewer opens on the processed image; page 1, reached without smooth scrolling, shows
        // the original.
        find<ViewPager2>(viewer.window!!.decorView)!!.setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(viewer.window!!.decorView).contains(app.getString(R.string.original_image)))

        val element = item.validTags().first()
        val row = find<RecyclerView>(preview.findViewById(R.id.artList))!!.getChildAt(0)
        // Row 0 belongs to the first valid tag and reads "name (percentage%)".
        assertEquals("${element.name} (${element.percentage}%)", find<TextView>(row)!!.text)
        click(row.findViewById(R.id.cardView))
        val elementScreen = follow()
        assertEquals(ArtElementActivity::class.java, elementScreen.javaClass)
        assertEquals(element.getDefaultDescription(),
            elementScreen.findViewById<TextView>(R.id.elemDescription).text.toString())
        // The first style in the row opens ArtStyleActivity named after the element's first style.
        click(row.findViewById<ViewGroup>(R.id.art_linear_layout).getChildAt(0))
        val style = nextActivity()
        assertEquals(ArtStyleActivity::class.java.name, style.component!!.className)
        assertEquals(element.styles.first().name, style.getStringExtra(ArtStyleActivity.ARG_NAME))
    }

    @Test
    fun ownPictureIsSharedAndDeletedOthersCannotBe() {
        val item = pictures().single()
        val others = open(item, detailed = true, own = false)
        // Remove is hidden when the picture is opened as someone else's.
        assertFalse(find<Toolbar>(others.window.decorView)!!.menu.findItem(R.id.menu_item_remove).isVisible)

        val preview = open(item, detailed = true)
        val menu = find<Toolbar>(preview.window.decorView)!!.menu
        settle()
        menu.performIdentifierAction(R.id.menu_item_share, 0)
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the text with the first tag
        // name and the output image path.
        val shared = nextActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains(item.validTags().first().name))
        assertTrue(shared.contains(item.outputImagePath))

        menu.performIdentifierAction(R.id.menu_item_remove, 0)
        // Confirming removal deletes the picture on the server and in User.userPictures, then
        // closes the detail.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE)
        waitFor("the detail to close") { preview.isFinishing }
        assertTrue(server.pictures.isEmpty())
        assertTrue(User.userPictures.isEmpty())
    }

    @Test
    fun detailOpensProportionsAndMapOfThePlace() {
        val item = pictures("Alhambra").single()
        val preview = open(item, detailed = true)
        click(preview.findViewById(R.id.proportionsButton))
        val proportions = nextActivity()
        assertEquals(PhotoProportionsActivity::class.java.name, proportions.component!!.className)
        // The proportions screen gets the same picture under the "pictureItem" extra.
        assertEquals(item.serverIdentifier, (proportions.getSerializableExtra("pictureItem") as PictureItem).serverIdentifier)

        assertEquals("Alhambra", locationButton(preview).text)
        click(locationButton(preview))
        val map = follow() as AppCompatActivity
        assertEquals(MapActivity::class.java, map.javaClass)
        assertEquals("Alhambra", map.supportActionBar!!.title)
        // The static map request carries the place's coordinates with six decimals, longitude
        // first.
        waitFor("the map image") { server.requests.any { "static" in it && "-3.588100,37.176100" in it } }
    }
}
