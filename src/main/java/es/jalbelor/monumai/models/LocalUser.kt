/*
 * Holds the user's profile, tutorial flags and pictures, and keeps one loaded instance in the
 * companion's current. save writes the whole object as Gson JSON under PreferencesManager's
 * CURRENT_USER property. loadCurrentUser reads it back, first moving a user from the older
 * "currentuser" preferences when that slot is empty. getProfileJSON builds a key-value map and
 * creates the uuid on first use, which persists only if save runs afterwards.
 */
package es.jalbelor.monumai.models

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.Util
import java.io.Serializable
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Locally stored user profile.
 */
data class LocalUser(
        var username: String,
        var birthYear: Int,
        var genre: User.Genre,
        var city: String,
        var countryCode: String) : Serializable {

    /**
     * Empty until getProfileJSON first runs; Gson still writes and restores it although it is
     * private.
     */
    private var uuid: String = ""
    /**
     * Sent by getProfileJSON as whole seconds since the epoch.
     */
    private var creationDate: Date = Date()

    var serverID: Int = 0

    /**
     * Nullable; toUser copies it as-is, null included.
     */
    var ratioSurveyCompleted: Boolean? = false
    var firstTimeCapturing: Boolean? = true
 
    var tutorialProportions: Boolean = false
    var tutorialNewMonuMAIs: Boolean = false
    var tutorialLatestMonuMAIs: Boolean = false
    var tutorialQuiz: Boolean = false
    var tutorialProfile: Boolean = false
    var tutorialRating: Boolean = false
    var tutorialMyMonuMAIS: Boolean = false

    var pictures = ArrayList<PictureItem>()

    val rating: Double
        get() {
            // One point per ten pictures, capped at 5: 23 pictures give 2.3, and 60 give 6.0, cut
            // to 5.0.
            var rating = (pictures.size.toDouble()) / 10
            if (rating > 5) {
                rating = 5.0
            }
            return rating
        }

    fun getProfileJSON(): HashMap<String, Any> {

        var user = HashMap<String, Any>()

        // Only the first call makes a uuid; later calls reuse it.
        if(uuid == ""){
            //no uuid created yet

            val uuidGen = UUID.randomUUID()
            uuid = uuidGen.toString()

            uuid =  uuid.toUpperCase(Locale.getDefault()) //Pass always in upper case
        }

        user["user_uuid"] = uuid
        user["system_version"] ="Android ${Build.VERSION.RELEASE}"
        user["device_model"] = "${ Build.MANUFACTURER } ${ Build.DEVICE }"
        user["model_name"] = Build.MODEL
        user["user_name"] = username
        // Milliseconds cut to whole seconds: 1700000000123 becomes 1700000000.
        user["date"] = (creationDate.time / 1000).toInt()
        user["gender"] = genre.toString()
        user["year_of_date"] = birthYear
        user["country_code"] = twoLettersCountryCode()
        user["city_name"] = city

        return user
    }

    /**
     * countryCode may hold a country's display name in the default locale; the first available
     * locale whose displayCountry matches supplies its code, e.g. "Spain" under an English default
     * yields "ES". With no match the stored text is returned unchanged, so a stored code passes
     * through.
     */
    private fun twoLettersCountryCode(): String {

        var twoLettersCountryCode: String = countryCode

        for (loc in Locale.getAvailableLocales()) {
            if (loc.displayCountry == countryCode) {
                twoLettersCountryCode = loc.country
                break
            }
        }

        return twoLettersCountryCode
    }

    fun save() {
        // Serializes every field, pictures and uuid included, replacing the slot's previous value.
        val json = Gson().toJson(this)
        PreferencesManager.custom[PreferencesManager.Properties.CURRENT_USER] = json
        Util.print("LocalUser user.save(): $this")
    }

    fun toUser(): User {
        // The empty string and two false flags fill User parameters LocalUser does not keep;
        // pictures are not copied.
        val user = User(this.username, "", birthYear, genre, city, countryCode, false, false)
        user.uuid = this.uuid
        user.creationDate = this.creationDate
        user.serverID = this.serverID
        user.ratioSurveyCompleted = this.ratioSurveyCompleted
        user.firstTimeCapturing = this.firstTimeCapturing
        user.tutorialProportions = this.tutorialProportions
        user.tutorialNewMonuMAIs = this.tutorialNewMonuMAIs
        user.tutorialLatestMonuMAIs = this.tutorialLatestMonuMAIs
        user.tutorialQuiz = this.tutorialQuiz
        user.tutorialProfile = this.tutorialProfile
        user.tutorialRating = this.tutorialRating
        user.tutorialMyMonuMAIS = this.tutorialMyMonuMAIS
        return user
    }

    override fun toString(): String {
        return "User(username='$username', birthYear=$birthYear, genre=$genre, city='$city', countryCode='$countryCode', uuid='$uuid', creationDate=$creationDate, serverID=$serverID, ratioSurveyCompleted=$ratioSurveyCompleted, firstTimeCapturing=$firstTimeCapturing, tutorialProportions=$tutorialProportions, tutorialNewMonuMAIs=$tutorialNewMonuMAIs, tutorialLatestMonuMAIs=$tutorialLatestMonuMAIs, tutorialQuiz=$tutorialQuiz, tutorialProfile=$tutorialProfile, tutorialRating=$tutorialRating, tutorialMyMonuMAIS=$tutorialMyMonuMAIS, pictures=$pictures)"
    }

    /**
     * Compares only the five constructor fields, so users differing in uuid, serverID, flags or
     * pictures are equal; hashCode uses the same five.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalUser) return false

        if (username != other.username) return false
        if (birthYear != other.birthYear) return false
        if (genre != other.genre) return false
        if (city != other.city) return false
        if (countryCode != other.countryCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + birthYear
        result = 31 * result + genre.hashCode()
        result = 31 * result + city.hashCode()
        result = 31 * result + countryCode.hashCode()
        return result
    }

    companion object {
        /**
         * Null means no stored user was found.
         */
        var current: LocalUser? = null

        fun loadCurrentUser(context: Context) {
            // Legacy shared preferences data is migrated to the new storage scheme.
            val preferences = context.getSharedPreferences("currentuser", Context.MODE_PRIVATE)

            // "{}" is the default for an absent slot, so it marks a user not yet stored in the new
            // scheme.
            val storedJson = PreferencesManager.custom.get(PreferencesManager.Properties.CURRENT_USER, "{}")
            if (storedJson == "{}") {
                if (preferences.contains("user")) {
                    val user = Gson().fromJson(preferences.getString("user", "{}"), LocalUser::class.java)
                    // Copies the legacy user into the new slot so later loads take the other
                    // branch; the legacy entry stays in place.
                    PreferencesManager.custom[PreferencesManager.Properties.CURRENT_USER] = Gson().toJson(user)
                    current = user
                } else {
                    current = null
                }
            } else {
                val currentUserJson = PreferencesManager.custom.get(PreferencesManager.Properties.CURRENT_USER, "{}")
                current = Gson().fromJson(currentUserJson, LocalUser::class.java)
            }
            Util.print("LocalUser loadCurrentUser currentUser: $current")
        }
    }
}
