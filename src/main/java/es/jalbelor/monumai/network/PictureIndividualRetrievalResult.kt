package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Parses the result of a retrieved picture item
 */
class PictureIndividualRetrievalResult {

    /**
     * Shares the Data type of the list result, so single and list responses parse the same fields.
     */
    @Expose
    @SerializedName("data")
    var data: PictureRetrievalResult.Data? = null

    /**
     * Nullable, so a missing success field reads as null rather than false.
     */
    @Expose
    @SerializedName("success")
    var success: Boolean? = null

}
