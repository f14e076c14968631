/*
 * Declares the REST endpoints as a Retrofit interface: each method maps to one HTTP request whose
 * verb, path and query come from its annotations. Each method returns a Call, and nothing is sent
 * until the caller executes or enqueues it. Every path appends the shared TOKEN constant as the
 * access-token query parameter, so changing it affects all requests. Request bodies are untyped
 * string-to-value maps handed to the converter, and responses are parsed into the result classes
 * declared alongside.
 */
package es.jalbelor.monumai.network

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface with API methods
 */
interface ApiService {

    /**
     * Profile Methods
     */

    // Fetches user info
    @GET("/api/v1/profile/{id}?access-token=$TOKEN")
    fun getProfile(@Path("id") profileId: Int): Call<ProfileResult>

    /**
     * Sign-up, social login and login all take a free-form map body, so the keys the server
     * expects are not checked at compile time.
     */
    @POST("/api/v1/profile/social-sign-up?access-token=$TOKEN")
    fun socialRegister(@Body body: HashMap<String, Any>): Call<ProfileResult>

    @POST("/api/v1/profile/social-login?access-token=$TOKEN")
    fun socialLogin(@Body body: HashMap<String, Any>): Call<ProfileResult>

    @POST("/api/v1/profile/login?access-token=$TOKEN")
    fun login(@Body body: HashMap<String, Any>): Call<ProfileResult>

    /**
     * Both upgrade calls post the body to the profile whose userID fills the {id} path segment.
     */
    @POST("/api/v1/profile/upgrade/{id}?access-token=$TOKEN")
    fun upgradeProfile(@Body body: HashMap<String, Any>, @Path("id") userID: Int): Call<ProfileResult>

    @POST("/api/v1/profile/social-upgrade/{id}?access-token=$TOKEN")
    fun socialUpgradeProfile(@Body body: HashMap<String, Any>, @Path("id") userID: Int): Call<ProfileResult>

    @POST("/api/v1/profile/reset-password?access-token=$TOKEN")
    fun forgotPassword(@Body body: HashMap<String, Any>): Call<ProfileResult>

    /**
     * Uses PATCH on the same path that getProfile reads, so the body carries the fields to change
     * on that profile.
     */
    @PATCH("/api/v1/profile/{id}?access-token=$TOKEN")
    fun patchProfile(@Body body: HashMap<String, Any>, @Path("id") userID: Int): Call<ProfileResult>

    @POST("/api/v1/profile?access-token=$TOKEN")
    fun sendProfile(@Body body: HashMap<String, Any>): Call<ProfileResult>


    /**
     * Getters
     */
    @GET("/api/v1/image?access-token=$TOKEN")
    fun getPictures(): Call<PictureRetrievalResult>

    /**
     * Same endpoint as getPictures, filtered by created_by; Retrofit appends this query parameter
     * after the access-token one already written in the path.
     */
    @GET("/api/v1/image?access-token=$TOKEN")
    fun getPicturesByUserId(@Query("created_by") createdBy: String): Call<PictureRetrievalResult>

    /**
     * The {image} segment is filled from imageId, and the response wraps a single picture rather
     * than a list.
     */
    @GET("/api/v1/image/{image}?access-token=$TOKEN")
    fun getPictureById(@Path("image") imageId: Int): Call<PictureIndividualRetrievalResult>

    /**
     * Deletion reuses the single-picture result type to parse its response.
     */
    @DELETE("/api/v1/image/{imageId}?access-token=$TOKEN")
    fun deleteImage(@Path("imageId") imageId: Int): Call<PictureIndividualRetrievalResult>

    @GET("/api/v1/notification?access-token=$TOKEN")
    fun getNotifications(): Call<NotificationRetrievalResult>

    @GET("/api/v1/blog-post?access-token=$TOKEN")
    fun getNews(): Call<NewsRetrievalResult>

    /**
     * Senders
     */
    @Multipart
    @POST("/api/v1/image?access-token=$TOKEN")
    fun sendPicture(
        @Part file: MultipartBody.Part,
        @Part("created_by") userId: RequestBody): Call<PictureClassificationResult>

    /**
     * The response stays an untyped map because no result class is declared for it.
     */
    @POST("/api/v1/proportion?access-token=$TOKEN")
    fun sendProportion(@Body body: HashMap<String, Any>): Call<HashMap<String, Any>>

    /**
     * PATCH on the same image path that getPictureById reads; the response is parsed only for its
     * success flag.
     */
    @PATCH("/api/v1/image/{image}?access-token=$TOKEN")
    fun sendFeedback(
        @Path("image") imageId: Int,
        @Body body: HashMap<String, Any>): Call<FeedbackResult>

    @POST("/api/v1/ratio-survey?access-token=$TOKEN")
    fun sendRatiosSurvey(@Body body: HashMap<String, Any>): Call<RatiosSurveyResult>

    /**
     * TOKEN must be a compile-time constant because annotation arguments may only use constants,
     * which is why it is a const val here rather than a runtime value.
     */
    companion object {
        private const val TOKEN = "YOUR_ACCESS_TOKEN"
    }
}
