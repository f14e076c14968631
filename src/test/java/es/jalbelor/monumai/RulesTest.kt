/*
 * Checks the rules of models and utilities, mostly without screens. These cover AspectRatio
 * matching and lookup by id, tag score thresholds, and PictureItem equality. They also cover
 * null-safe keyboard helpers, permission re-requests, profile JSON, typed preferences, field
 * validation and Gson parsing of server results. Each test builds its own inputs; only the
 * permission, validation and parsing parts need a launched screen or a signed-in user.
 */
package es.jalbelor.monumai

import android.Manifest
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import es.jalbelor.monumai.convenience.PermissionsManager
import es.jalbelor.monumai.models.AspectRatio
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.PictureRetrievalResult
import es.jalbelor.monumai.network.ProfileResult
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.PreferencesManager.Properties
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.ForgotPasswordActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the screens rest on: ratio windows, tag thresholds, picture equality, keyboard and permissions, profile JSON, preferences, validation, parsing. */
class RulesTest : AppTest() {

    @Test
    fun aspectRatioWindows() {
        assertEquals(AspectRatio.SQUARE, AspectRatio.getAspectRatio(1f))
        assertNull(AspectRatio.getAspectRatio(1.02f))
        // ±0.03 around each value: the lower edge of the first window and the upper edge of the last
        assertEquals(AspectRatio.EIGHT_BY_SEVEN, AspectRatio.getAspectRatio(1.1125f))
        assertNull(AspectRatio.getAspectRatio(1.1075f))
        assertEquals(AspectRatio.SILVER, AspectRatio.getAspectRatio(2.44f))
        assertNull(AspectRatio.getAspectRatio(2.45f))
        // overlapping windows: the nearer one wins, whichever comes first
        assertEquals(AspectRatio.FIVE_BY_FOUR, AspectRatio.getAspectRatio(1.277f))
        assertEquals(AspectRatio.CORDOVAN, AspectRatio.getAspectRatio(1.279f))
        assertNull(AspectRatio.getAspectRatio(1.889f)) // CINEMA is never matched
        // Here 1/0.62 is about 1.613.
        assertEquals(AspectRatio.GOLDEN, AspectRatio.getAspectRatio(0.62f)) // portrait: against the inverse
        // Every value round-trips through its id; ids 12 and -1 name no ratio.
        AspectRatio.values().forEach { assertEquals(it, AspectRatio.fromId(it.id)) }
        assertNull(AspectRatio.fromId(12))
        assertNull(AspectRatio.fromId(-1))
    }

    @Test
    fun tagThresholds() {
        fun item(vararg scores: Int) = PictureItem().apply {
            // Scores are kept as strings in percentage and read back with toInt().
            scores.forEach { s -> tags.add(PictureItem.ArtisticElement().apply { percentage = "$s" }) }
        }
        fun List<PictureItem.ArtisticElement>.scores() = map { it.percentage.toInt() }
        val mixed = item(40, 80, 41, 81)
        // Representative means above 80 and valid above 40, both strict: 80 and 40 drop out, 81
        // and 41 stay, in input order.
        assertEquals(listOf(81), mixed.representativeTags().scores())
        assertEquals(listOf(80, 41, 81), mixed.validTags().scores())
        // none above 80: the first valid tag stands in, not the best one
        assertEquals(listOf(41), item(30, 41, 80).representativeTags().scores())
        // No score above 40 means no valid tag to stand in, so the list is empty.
        assertEquals(emptyList<Int>(), item(40, 12).representativeTags().scores())
    }

    @Test
    fun equalPicturesHashAlike() {
        fun item() = PictureItem().apply { title = "Alhambra"; inputImagePath = "in"; outputImagePath = "out" }
        val first = item()
        // The pause and the differing userFeedback still leave the two items equal and a single
        // entry in a hash set.
        Thread.sleep(5)
        val later = item().apply { userFeedback = 3 }
        assertEquals(first, later)
        assertEquals(1, hashSetOf(first, later).size)
    }

    @Test
    fun keyboardWithoutAScreenAndPermissionAskedAgain() {
        // A null activity and a null view are accepted without throwing.
        ViewUtils.hideKeyboard(null)
        ViewUtils.showKeyboard(null, null)
        val screen = launch(ForgotPasswordActivity::class.java)
        // Declined once: the app asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // With a rationale due, request returns null and asks the system for CAMERA again.
        assertNull(PermissionsManager(screen).request(PermissionsManager.MyPermissions.camera) { true })
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun profileJson() {
        val france = Locale("", "FR").displayCountry
        val user = User("ana", "", null, null, null, null, false, false)
        val first = user.getProfileJSON()
        val uuid = first["user_uuid"] as String
        // The uuid is 36 characters, upper case, and stays the same on the next call.
        assertEquals(36, uuid.length)
        assertEquals(uuid.uppercase(), uuid)
        assertEquals(uuid, user.getProfileJSON()["user_uuid"])
        // A null email is left out; missing gender and year go as empty strings and the country as
        // ES.
        assertFalse(first.containsKey("email"))
        assertEquals(listOf("", "", "ES"), listOf(first["gender"], first["year_of_date"], first["country_code"]))
        // date is the creation time in whole seconds, cut to Int.
        assertEquals((user.creationDate.time / 1000).toInt(), first["date"])
        user.apply { email = "ana@example.com"; genre = User.Genre.UNSPECIFIED; countryCode = france }
        val second = user.getProfileJSON()
        // UNSPECIFIED goes as NotSpecified, and France's display name becomes the code FR.
        assertEquals(listOf("ana@example.com", "NotSpecified", "FR"), listOf(second["email"], second["gender"], second["country_code"]))
        user.countryCode = "PT" // already a code: sent as is
        assertEquals("PT", user.getProfileJSON()["country_code"])

        val local = LocalUser("pepe", 1980, User.Genre.MALE, "Sevilla", france)
        val json = local.getProfileJSON()
        assertEquals(listOf("Male", 1980, "FR"), listOf(json["gender"], json["year_of_date"], json["country_code"]))
        local.save()
        LocalUser.loadCurrentUser(app)
        val again = LocalUser.current!!.getProfileJSON()
        // Saving and reloading the LocalUser keeps its uuid and date.
        assertEquals(listOf(json["user_uuid"], json["date"]), listOf(again["user_uuid"], again["date"]))
    }

    @Test
    fun preferencesGetAndSet() {
        val prefs = PreferencesManager.custom
        // An absent key gives back the default passed in, 7.
        assertEquals(7, prefs.get<Int>(Properties.SELECTED_ITEM, 7))
        prefs[Properties.SELECTED_ITEM] = 3
        // Ints are stored natively, readable with getInt under the property's name.
        assertEquals(3, prefs.getPreferences()!!.getInt("SELECTED_ITEM", 0))
        assertEquals(3, prefs.get<Int>(Properties.SELECTED_ITEM, 7))
        prefs[Properties.FCM_TOKEN] = "abc"
        assertEquals("abc", prefs[Properties.FCM_TOKEN, ""])
        // other types travel as JSON strings
        prefs[Properties.CURRENT_USER] = PictureItem.ArtisticElement().apply { slug = "serliana" }
        assertTrue(prefs.getPreferences()!!.getString("CURRENT_USER", "")!!.contains("\"slug\":\"serliana\""))
        assertEquals("serliana", prefs[Properties.CURRENT_USER, PictureItem.ArtisticElement()].slug)
        prefs[Properties.CURRENT_USER] = "" // as after logout
        val fallback = PictureItem.ArtisticElement()
        // An empty stored string gives back the very default instance passed in.
        assertSame(fallback, prefs[Properties.CURRENT_USER, fallback])
        prefs.remove(Properties.SELECTED_ITEM)
        // After remove the default shows again.
        assertEquals(7, prefs.get<Int>(Properties.SELECTED_ITEM, 7))
    }

    @Test
    fun requiredAndEmailValidation() {
        val screen = launch(ForgotPasswordActivity::class.java)
        val field = screen.findViewById<TextInputEditText>(R.id.recoverEmail)
        val layout = screen.findViewById<TextInputLayout>(R.id.recoverEmailInputLayout)
        field.setText("   ")
        // Spaces only count as empty: false, with the required error set on the layout.
        assertFalse(ValidateUtils.required(field, layout))
        assertEquals(app.getString(R.string.required_field), layout.error)
        field.setText(" ana@example.com ")
        // Surrounding spaces are tolerated: the address passes both checks and the error is
        // cleared.
        assertTrue(ValidateUtils.required(field, layout))
        assertNull(layout.error)
        assertTrue(ValidateUtils.isEmail(field, layout))
    }

    @Test
    fun resultParsing() {
        val pictures = Gson().fromJson("""{"data": [
            {"id": 7, "_links": {"input_thumbnail": {"href": "in-t"}, "output": {"href": "out"}, "output_json": {"href": "out-json"}},
             "result": [{"percentage": "85", "element": {"slug": "serliana", "type": {"name": "vano"},
                         "styles": [{"id": 3}, {"id": 9}], "_links": {"image": {"href": "img"}}}},
                        {"percentage": "45"}]},
            {"result": null}]}""", PictureRetrievalResult::class.java).pictureItems
        // The second entry, with a null result, keeps its defaults: id -1, no tags, empty input
        // path.
        val (item, bare) = pictures
        assertEquals(listOf(7, "in-t", "out", "out-json"),
            listOf(item.serverIdentifier, item.inputThumbnailPath, item.outputImagePath, item.outputThumbnailPath))
        // A result without an element still becomes a tag, with an empty slug and its score.
        val (serliana, unnamed) = item.tags
        // Style id 3 maps to RENACENTISTA.
        assertEquals(listOf(PictureItem.ArtStyle.RENACENTISTA), serliana.styles) // unknown style id dropped
        assertEquals(listOf("serliana", "vano", "img", "85"), listOf(serliana.slug, serliana.type, serliana.image, serliana.percentage))
        assertEquals(listOf("", "45"), listOf(unnamed.slug, unnamed.percentage))
        assertEquals(listOf(-1, 0, ""), listOf(bare.serverIdentifier, bare.tags.size, bare.inputImagePath))

        // a profile refresh updates the current user in place, keeping its local flags
        val current = signedIn().apply { tutorialQuiz = true }
        val refreshed = Gson().fromJson("""{"success": true, "data": {"id": 9, "user_name": "eva", "gender": "Other",
            "date": 1500000000, "email_verified": true}}""", ProfileResult::class.java).toUser()
        // toUser updates and returns the current user object itself, not a new one.
        assertSame(current, refreshed)
        // The server date in seconds becomes milliseconds, 1500000000 to 1500000000000, and the
        // locally set tutorialQuiz survives.
        assertEquals(listOf("eva", User.Genre.OTHER, 9, 1500000000000L, true),
            listOf(refreshed.username, refreshed.genre, refreshed.serverID, refreshed.creationDate.time, refreshed.tutorialQuiz))
        // Lower-case male maps to no genre, while Other above matches OTHER.
        assertNull(Gson().fromJson("""{"data": {"gender": "male"}}""", ProfileResult::class.java).toUser().genre)
    }
}
