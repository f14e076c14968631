/*
 * Holds the Gson-parsed profile response and converts it into the app's User. toUser updates
 * User.current in place when one exists; otherwise it builds a new User. It then copies the server
 * id, uuid, creation date and survey flag onto whichever object it got, and logs the result.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.utils.Util

import java.util.Date

class ProfileResult {
    @Expose
    @SerializedName("success")
    var success = false

    @Expose
    @SerializedName("data")
    var data: Data = Data()

    /**
     * The existing current user is mutated rather than replaced, so anyone holding User.current
     * sees the new values at once. A null email or genre becomes an empty string first, and a null
     * emailVerified becomes false.
     */
    fun toUser(): User {
        val user: User = User.current?.apply {
            username = data.username
            email = data.email ?: ""
            birthYear = data.birthYear
            genre = User.Genre.fromString(data.genre ?: "")
            city = data.city
            countryCode = data.countryCode
            // A user built from a profile is always marked as having a password, on both paths,
            // whatever the server data holds.
            hasPassword = true
            emailVerified = data.emailVerified ?: false
        }
            ?: User(
                data.username,
                data.email ?: "",
                data.birthYear,
                User.Genre.fromString(data.genre ?: ""),
                data.city,
                data.countryCode,
                hasPassword = true,
                emailVerified = data.emailVerified ?: false
            )
        user.serverID = data.id
        user.uuid = data.uuid
        // The server date is treated as seconds and scaled to the milliseconds that Date expects,
        // so 1600000000 becomes 1600000000000 ms. A missing date stays 0, which gives the epoch.
        user.creationDate = Date(data.creationDate * 1000)
        user.ratioSurveyCompleted = data.isRatiosSurveyCompleted
        Util.print("ProfileResult toUser user: $user")

        return user
    }

    override fun toString(): String {
        return "ProfileResult(success=$success, data=$data)"
    }

    class Data {
        @Expose
        @SerializedName("id")
        var id: Int = 0

        @Expose
        @SerializedName("user_uuid")
        var uuid: String = ""

        @Expose
        @SerializedName("country_code")
        var countryCode: String = ""

        @Expose
        @SerializedName("date")
        var creationDate: Long = 0

        @Expose
        @SerializedName("user_name")
        var username: String = ""

        @Expose
        @SerializedName("gender")
        var genre: String? = null

        @Expose
        @SerializedName("year_of_date")
        var birthYear: Int? = null

        @Expose
        @SerializedName("city_name")
        var city: String? = null

        @Expose
        @SerializedName("email")
        var email: String? = null

        @Expose
        @SerializedName("email_verified")
        var emailVerified: Boolean? = null

        @Expose
        @SerializedName("ratio_survey_completed")
        var isRatiosSurveyCompleted: Boolean? = null

        override fun toString(): String {
            // This string leaves out isRatiosSurveyCompleted.
            return "Data(id=$id, uuid='$uuid', countryCode='$countryCode', creationDate=$creationDate, username='$username', genre=$genre, birthYear=$birthYear, city=$city, email='$email', emailVerified=$emailVerified)"
        }
    }
}
