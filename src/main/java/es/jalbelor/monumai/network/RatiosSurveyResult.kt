/*
 * Gson holder for the survey submission reply. identifier stays -1 when the response has no id.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatiosSurveyResult {
    @Expose
    @SerializedName("success")
    var success = false

    @Expose
    @SerializedName("id")
    var identifier = -1
}
