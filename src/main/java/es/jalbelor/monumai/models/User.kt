/*
 * Holds the app user's profile and the signed-in user's session state, kept as Gson JSON in
 * preferences. loadCurrentUser reads the NEW_USER preference into the shared current user. When
 * that preference is absent or holds "{}", it falls back to the "newUser" shared preferences and
 * copies what it finds into NEW_USER. save writes an instance back and makes it current, and
 * logout clears both memory and preferences. getProfileJSON flattens a user into a key/value map
 * for sending and assigns a uuid the first time it is needed.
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
 * Properties declared in the class body, such as serverID, uuid and the tutorial flags, are not
 * constructor parameters, so the generated equals, hashCode and copy ignore them.
 */
data class User(
        var username: String,
        var email: String,
        var birthYear: Int?,
        var genre: Genre?,
        var city: String?,
        var countryCode: String? = "ES",
        var hasPassword: Boolean,
        var emailVerified: Boolean
)  : Serializable {

    /**
     * value is a numeric code, while toString gives the text label that getProfileJSON sends as
     * "gender".
     */
    enum class Genre(val value: Int) : Serializable {
        UNSPECIFIED(0), MALE(1), FEMALE(2), OTHER(3);

        override fun toString(): String = when (this) {
            UNSPECIFIED -> "NotSpecified"
            MALE -> "Male"
            FEMALE -> "Female"
            OTHER -> "Other"
        }

        companion object {
            /**
             * Reverses toString exactly and is case-sensitive: "Male" gives MALE, while "male" or
             * any other text gives null.
             */
            fun fromString(string: String): Genre? {

                return when (string) {
                    "NotSpecified" -> UNSPECIFIED
                    "Male" -> MALE
                    "Female" -> FEMALE
                    "Other" -> OTHER
                    else -> null
                }
            }
        }
    }

    var serverID: Int = 0
    var uuid: String = ""
    var creationDate: Date = Date()

    // Tutorials para visualizar elementos de onbording completados
    var ratioSurveyCompleted: Boolean? = false
    var firstTimeCapturing: Boolean? = true
    var tutorialProportions: Boolean = false
    var tutorialNewMonuMAIs: Boolean = false
    var tutorialLatestMonuMAIs: Boolean = false
    var tutorialQuiz: Boolean = false
    var tutorialProfile: Boolean = false
    var tutorialRating: Boolean = false
    var tutorialMyMonuMAIS: Boolean = false


    /**
     * Reads the shared companion list, so every instance reports the same value: 25 pictures give
     * 2.5.
     */
    val rating: Double
        get()  = userPictures.size / 10.0

    fun getProfileJSON(): HashMap<String, Any> {
        val profile = HashMap<String, Any>()

        // The generated id is stored on the instance, so later calls reuse it, but it reaches
        // preferences only if save is called afterwards.
        if (uuid == "") {
            uuid = UUID.randomUUID().toString().toUpperCase(Locale.getDefault())
        }

        profile["user_uuid"] = uuid
        profile["system_version"] = "Android ${Build.VERSION.RELEASE}"
        profile["device_model"] = "${Build.MANUFACTURER} ${Build.DEVICE}"
        profile["model_name"] = Build.MODEL

        profile["user_name"] = username
        if(email.isNotEmpty()) profile["email"] = email
        // Milliseconds are converted to whole seconds and then narrowed to Int.
        profile["date"] = (creationDate.time/1000).toInt()

        // Unset optional fields are sent as empty strings instead of being left out, unlike email
        // above.
        profile["gender"] = genre?.toString() ?: ""
        profile["year_of_date"] = birthYear?: ""
        profile["country_code"] = twoLettersCountryCode()
        profile["city_name"] = city?: ""

        Util.print("User getProfileJSON profile: $profile")
        return profile

    }

    // Maps a country display name to its two-letter code when it matches an available locale
    private fun twoLettersCountryCode() : String {
        Locale.getAvailableLocales().forEach {
            if (it.displayCountry == countryCode) {
                return it.country
            }
        }

        // If no locale's display name matches, the stored value is returned unchanged, or "ES"
        // when it is null. For example, "Spain" maps to "ES" under an English default locale.
        return countryCode?: "ES"
    }

    // region Persistence

    companion object {

        var current: User? = null
        /**
         * Lives in the companion, so it is shared by all instances and is not part of the JSON
         * written by save.
         */
        var userPictures: MutableList<PictureItem> = mutableListOf()

        fun loadCurrentUser(context: Context) {

            if (PreferencesManager.custom.exists(PreferencesManager.Properties.NEW_USER.name)) {
                val jsonString: String = PreferencesManager.custom[PreferencesManager.Properties.NEW_USER, "{}"]
                // A stored "{}" is treated like a missing entry, so the older "newUser" store is
                // checked instead.
                if (jsonString == "{}") {
                    val preferences = context.getSharedPreferences("newUser", Context.MODE_PRIVATE)
                    if (preferences.contains("user")) {
                        current = Gson().fromJson(preferences.getString("user", "{}"), User::class.java)
                        // The string is decoded and encoded again so that the copy written to
                        // NEW_USER is in the current class's JSON form. After that, later loads
                        // take the branch at 126.
                        val newJsonString = Gson().toJson(Gson().fromJson(preferences.getString("user", "{}"), User::class.java))
                        PreferencesManager.custom.set(PreferencesManager.Properties.NEW_USER, newJsonString)
                    } else {
                        current = null
                    }
                } else {
                    current = Gson().fromJson(jsonString, User::class.java)
                }
            } else {
                val preferences = context.getSharedPreferences("newUser", Context.MODE_PRIVATE)
                if (preferences.contains("user")) {
                    current = Gson().fromJson(preferences.getString("user", "{}"), User::class.java)
                    val newJsonString = Gson().toJson(Gson().fromJson(preferences.getString("user", "{}"), User::class.java))
                    PreferencesManager.custom.set(PreferencesManager.Properties.NEW_USER, newJsonString)
                } else {
                    current = null
                }
            }

            Util.print("loadCurrentUser currentUser: $current")

        }

        /**
         * Resets the in-memory state here and in LocalUser, then blanks both user preferences, so
         * the next load finds no user under either key.
         */
        fun logout() {
            current = null
            userPictures = mutableListOf()

            LocalUser.current = null

            PreferencesManager.custom.set(PreferencesManager.Properties.CURRENT_USER, "")
            PreferencesManager.custom.set(PreferencesManager.Properties.NEW_USER, "")

            PreferencesManager.custom.set(PreferencesManager.Properties.SELECTED_ITEM, 0)
            PreferencesManager.custom.set(PreferencesManager.Properties.LATEST_NOTIFICATION, -1)
        }
    }

    fun save() {
        val newJSON = Gson().toJson(this)
        PreferencesManager.custom.set(PreferencesManager.Properties.NEW_USER, newJSON)
        Util.print("User save json: $newJSON")
        // current now refers to this same object, so later changes to it show through current
        // until the next save or load.
        current = this
    }

    // endregion

    override fun toString(): String {
        // Lists most properties for logging, but leaves out emailVerified and the picture list.
        return "User(username='$username', email='$email', birthYear=$birthYear, genre=$genre, city=$city, countryCode='$countryCode', hasPassword=$hasPassword, uuid='$uuid', creationDate=$creationDate, serverID=$serverID, ratioSurveyCompleted=$ratioSurveyCompleted, firstTimeCapturing=$firstTimeCapturing, tutorialProportions=$tutorialProportions, tutorialNewMonuMAIs=$tutorialNewMonuMAIs, tutorialLatestMonuMAIs=$tutorialLatestMonuMAIs, tutorialQuiz=$tutorialQuiz, tutorialProfile=$tutorialProfile, tutorialRating=$tutorialRating, tutorialMyMonuMAIS=$tutorialMyMonuMAIS)"
    }

}
