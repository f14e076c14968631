/*
 * Holds the success flag Gson parses from a feedback response, which stays false when the field is
 * absent.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Feedback result
 */
class FeedbackResult {
    @Expose
    @SerializedName("success")
    var success: Boolean = false
}
