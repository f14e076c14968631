/*
 * Turns the Gson-parsed notification list into Notification models and marks which ones the user
 * has already seen. The read state does not come from the server but from the latest notification
 * id kept in PreferencesManager. Every entry whose id is at most that value is flagged read.
 * Missing text fields become empty strings and a missing timestamp becomes 0.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import es.jalbelor.monumai.models.Notification
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.Util

/**
 * Parses the retrieved notifications
 */
class NotificationRetrievalResult {

    @Expose
    @SerializedName("data")
    var data: List<Data>? = listOf()

    /**
     * Computed on each access and reads stored preferences each time, so read reflects the
     * current stored value.
     */
    val notifications: List<Notification>
        get() {
            Util.print("getNotifications")

            val notifications = mutableListOf<Notification>()

            // Notifications up to the latest stored id are old
            val latestNotification = PreferencesManager.custom[PreferencesManager.Properties.LATEST_NOTIFICATION, -1]

            // Example: with a stored id of 12, entries 10 and 12 are read and 13 is unread; the
            // default of -1, used when nothing is stored, leaves every non-negative id unread.
            for (result in data ?: listOf()) {
                notifications.add(
                    Notification(
                        id = result.id,
                        name = result.name ?: "",
                        title = result.title ?: "",
                        description = result.description ?: "",
                        link = result.link ?: "",
                        timestamp = result.timestamp ?: 0,
                        read = result.id <= latestNotification
                    )
                )
            }
            return notifications.toList()
        }

    class Data {
        @Expose
        @SerializedName("id")
        var id: Int = 0

        @Expose
        @SerializedName("name")
        var name: String? = ""

        @Expose
        @SerializedName("title")
        var title: String? = ""

        @Expose
        @SerializedName("description")
        var description: String? = ""

        @Expose
        @SerializedName("link")
        var link: String? = ""

        /**
         * The timestamp comes from updated_at, not a creation time, and is nullable so that a null
         * maps to 0 in the conversion above.
         */
        @Expose
        @SerializedName("updated_at")
        var timestamp: Long? = 0
    }
}
