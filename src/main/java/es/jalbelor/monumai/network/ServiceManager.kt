/*
 * Wraps the app's server calls made through RetroClient.apiService with Retrofit's asynchronous
 * enqueue, and reports each outcome to a completion lambda as a Boolean, a result object or
 * nothing. Most methods follow one path: build a parameter map, create a progress dialog with
 * Util.setProgressDialog, enqueue the call, and in each callback dismiss the dialog, show a Toast
 * and call completion. The companion object holds shared state: caches for the full picture list,
 * the last single picture, news and notifications, which later non-forced calls read back. Some
 * methods chain others: sendProfile calls forgotPassword, sendRatiosSurvey calls getProfile and
 * sendProportion calls getPictureById. Replies that carry no body go to showErrorMessage, which
 * always completes with false. On success, the login, registration, upgrade and profile calls turn
 * the reply into a User with toUser and save it.
 */
package es.jalbelor.monumai.network

import android.content.Context
import android.os.Build
import android.widget.Toast
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.models.Notification
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.utils.Util
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every member lives in the companion object, so callers use ServiceManager.method and all of them
 * share the same cached fields.
 */
class ServiceManager {
    companion object {
        /**
         * Cache of the full picture list from getPictures; it is set only when createdBy is empty.
         * It may hold null after a reply without a body, and a non-forced call then fetches again.
         */
        private var pictureRetrievalResult: PictureRetrievalResult? = null
        /**
         * Last reply from getPictureById. Each reply overwrites it and a failed call sets it to
         * null.
         */
        private var pictureIndividualRetrievalResult : PictureIndividualRetrievalResult? = null
        /**
         * Cache for getNews. An empty list counts as not loaded, so a non-forced getNews call
         * fetches again.
         */
        var news : List<News> = emptyList()
        /**
         * Cache for getNotifications, with the same rule: an empty list means the next non-forced
         * call goes to the server.
         */
        var notifications : List<Notification> = emptyList()
        var currentNews : News? = null

        /**
         * Creates or updates the user's profile on the server, stores the server id and saves the
         * user locally. With resetPassword it also requests a password reset mail before it
         * reports success. showDialog controls the progress dialog and most toasts.
         */
        fun sendProfile(user : User, context : Context, resetPassword : Boolean, newUser : Boolean, showDialog : Boolean, completion : (Boolean) -> Unit) {
            val call : Call<ProfileResult>
            val message : String
            // A serverID of 0 or -1 marks a user that the server doesn't know yet, so a new
            // profile is created. Any other value patches that record; for example serverID 42
            // leads to patchProfile(json, 42).
            if (user.serverID != 0 && user.serverID != -1) {
                message = context.getString(R.string.saving_in_server)
                call = RetroClient.apiService.patchProfile(user.getProfileJSON(), user.serverID)
            } else {
                message = context.getString(R.string.creating_new_user)
                call = RetroClient.apiService.sendProfile(user.getProfileJSON())
            }
            // Each callback branch below dismisses this dialog inside a try block, so a failing
            // dismiss can't skip the toast and the completion call.
            val dialog = Util.setProgressDialog(context, message, showDialog)
            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("sendProfile onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    // A transport failure shows this toast even when showDialog is false.
                    Toast.makeText(context, R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("sendProfile onResponse: $response")
                    val body = response?.body()
                    if (body != null) {
                        Util.print("body: $body")
                        Util.print("user: $user")
                        Util.print("user.serverID ${user.serverID}")
                        // A reply can have a body whose success flag is false; that case takes the
                        // else branch and completes with false.
                        if (body.success) {
                            // With resetPassword, completion waits for forgotPassword. That call
                            // is made without its own dialog, and this dialog is dismissed in its
                            // callback.
                            if (resetPassword) {
                                forgotPassword(user.email, context, showDialog = false) {
                                    try {
                                        dialog.dismiss()
                                    } catch (e : Exception) { }
                                    if (it) {
                                        // The id from the reply is copied only for a new user, so
                                        // patching never changes an existing serverID.
                                        if (user.serverID == 0 || user.serverID == -1) {
                                            user.serverID = body.data.id
                                        }
                                        user.save()
                                        // On this path the toast appears whatever the value of
                                        // showDialog.
                                        Toast.makeText(context, R.string.profile_stored, Toast.LENGTH_LONG).show()
                                        completion(true)
                                    } else {
                                        // The response here is the accepted profile reply, which
                                        // had a body, so its error body is null. showErrorMessage
                                        // then completes with false and shows no toast.
                                        if (showDialog) {
                                            showErrorMessage(context, response, context.getString(R.string.error_saving_in_server)) { completion(it) }
                                        } else {
                                            completion(false)
                                        }
                                    }
                                }
                            } else {
                                try {
                                    dialog.dismiss()
                                } catch (e : Exception) { }
                                if (user.serverID == 0 || user.serverID == -1) {
                                    user.serverID = body.data.id
                                }
                                user.save()
                                // The toast text depends on newUser, and a toast appears only when
                                // showDialog is true.
                                if (showDialog) {
                                    if (newUser) {
                                        Toast.makeText(context, R.string.profile_stored, Toast.LENGTH_LONG).show()
                                    } else {
                                        Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_LONG).show()
                                    }
                                }
                                completion(true)
                            }
                        } else {
                            try {
                                dialog.dismiss()
                            } catch (e : Exception) { }
                            if (showDialog) {
                                Toast.makeText(context, R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                            }
                            completion(false)
                        }
                    } else {
                        // A null body means an HTTP error or an empty reply. The server's error
                        // message is shown only when showDialog is true.
                        try {
                            dialog.dismiss()
                        } catch (e : Exception) { }
                        if (showDialog) {
                            showErrorMessage(context, response) { completion(it) }
                        } else {
                            completion(false)
                        }
                    }
                }
            })
        }

        /**
         * Asks the server to start a password reset for the email. completion gets the server's
         * success flag, or false on failure or when there is no body. showDialog defaults to true;
         * sendProfile passes false.
         */
        fun forgotPassword(email: String, context: Context, showDialog : Boolean = true, completion: (Boolean) -> Unit) {
            Util.print("forgotPassword email: $email")

            // The request body is a map that holds only the email.
            val params = HashMap<String, Any>()
            params["email"] = email
            val call = RetroClient.apiService.forgotPassword(params)

            val dialog = Util.setProgressDialog(context, context.getString(R.string.recovering_password), showDialog)

            call.enqueue(object : Callback<ProfileResult?> {
                override fun onFailure(call: Call<ProfileResult?>, t: Throwable?) {
                    Util.print("forgotPassword onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(call: Call<ProfileResult?>, response: Response<ProfileResult?>?) {
                    Util.print("forgotPassword onResponse: $response")
                    val body = response?.body()
                    Util.print("forgotPassword onResponse body: $body")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    // The dialog is dismissed before this branch, so any toast from
                    // showErrorMessage appears after the dialog has closed.
                    if (body != null) {
                        completion(body.success)
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                }
            })
        }

        /**
         * Logs in with email and password and saves the returned user. isUpgrading changes only
         * the dialog text.
         */
        fun login(email: String, password: String, context: Context, isUpgrading : Boolean = false, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["email"] = email
            params["password"] = password
            val call = RetroClient.apiService.login(params)
            val message : String = if (isUpgrading) {
                context.getString(R.string.confirming)
            } else {
                context.getString(R.string.loginin)
            }
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("login onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("login onResponse: $response")
                    val body = response?.body()
                    Util.print("login onResponse body: $body")

                    if (body != null) {
                        if (body.success) {
                            // The reply becomes a User that is saved locally before
                            // completion(true), so callers can read the stored user inside
                            // completion.
                            val user = body.toUser()
                            user.save()
                            completion(true)
                        } else {
                            // A rejected login completes with false and shows no toast, unlike the
                            // social and upgrade variants, which show R.string.error.
                            completion(false)
                        }
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                    // The dialog is dismissed after completion has run, so completion code runs
                    // while the dialog is still on screen.
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Logs in with an identity token sent under "token", and saves the returned user on
         * success. A rejected token gives a short error toast and false.
         */
        fun socialLogin(idToken: String, context: Context, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["token"] = idToken
            val call = RetroClient.apiService.socialLogin(params)
            val message : String = context.getString(R.string.loginin)
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("socialLogin onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("socialLogin onResponse: $response")
                    val body = response?.body()
                    Util.print("socialLogin onResponse body: $body")

                    if (body != null) {
                        if (body.success) {
                            val user = body.toUser()
                            user.save()
                            completion(true)
                        } else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                            completion(false)
                        }
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Registers a user from an identity token and sends device details with it. On success the
         * returned user is saved locally.
         */
        fun socialRegister(idToken: String, context: Context, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["token"] = idToken
            // A fresh random UUID is made on every call and upper-cased with the default locale,
            // so each registration attempt sends a different identifier.
            params["user_uuid"] = UUID.randomUUID().toString().uppercase(Locale.getDefault())
            params["system_version"] = "Android " + Build.VERSION.RELEASE
            params["device_model"] = Build.MANUFACTURER + " " + Build.DEVICE
            params["model_name"] = Build.MODEL
            // Milliseconds are divided down to whole seconds since the epoch; for example 12_345
            // ms becomes 12.
            params["date"] = Date().time / 1000
            // The country code is fixed and doesn't depend on the device locale.
            params["country_code"] = "ES"

            Util.print("socialRegister params: $params")

            val call = RetroClient.apiService.socialRegister(params)
            val message : String = context.getString(R.string.creating_new_user)
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("socialRegister onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("socialRegister onResponse: $response")
                    val body = response?.body()
                    Util.print("socialRegister onResponse body: $body")

                    if (body != null) {
                        if (body.success) {
                            val user = body.toUser()
                            user.save()
                            completion(true)
                        } else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                            completion(false)
                        }
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Upgrades the account userId by attaching an email. The id is passed to the API
         * separately from the body map, and the updated user from the reply is saved.
         */
        fun upgradeProfile(userId: Int, email: String, context: Context, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["email"] = email
            val call = RetroClient.apiService.upgradeProfile(params, userId)
            val message : String = context.getString(R.string.updating_profile)
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("upgradeProfile onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("upgradeProfile onResponse: $response")
                    val body = response?.body()
                    Util.print("upgradeProfile onResponse body: $body")

                    if (body != null) {
                        if (body.success) {
                            val user = body.toUser()
                            user.save()
                            completion(true)
                        } else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                            completion(false)
                        }
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Same flow as upgradeProfile, but it attaches an identity token instead of an email.
         */
        fun socialUpgradeProfile(userId: Int, token: String, context: Context, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["token"] = token
            val call = RetroClient.apiService.socialUpgradeProfile(params, userId)

            val message : String = context.getString(R.string.updating_profile)
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("socialUpgradeProfile onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("socialUpgradeProfile onResponse: $response")
                    val body = response?.body()
                    Util.print("socialUpgradeProfile onResponse body: $body")

                    if (body != null) {
                        if (body.success) {
                            val user = body.toUser()
                            user.save()
                            completion(true)
                        } else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                            completion(false)
                        }
                    } else {
                        showErrorMessage(context, response) { completion(it) }
                    }
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Deletes a picture on the server by its id. Nothing local is changed here; completion
         * reports whether the server confirmed the deletion.
         */
        fun deleteImage(imageId : Int, context: Context, completion: (Boolean) -> Unit) {
            Util.print("deleteImage imageId: $imageId")
            val call = RetroClient.apiService.deleteImage(imageId)

            val message : String = context.getString(R.string.deleting_monumai)
            val dialog = Util.setProgressDialog(context, message, true)

            call.enqueue(object: Callback<PictureIndividualRetrievalResult> {
                override fun onFailure(call: Call<PictureIndividualRetrievalResult>, t: Throwable?) {
                    Util.print("deleteImage onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    completion(false)
                }

                override fun onResponse(
                    call: Call<PictureIndividualRetrievalResult>,
                    response: Response<PictureIndividualRetrievalResult>?
                ) {
                    Util.print("deleteImage onResponse $response")
                    Util.print("deleteImage onResponse body ${response?.body()}")

                    // Unlike most calls here, the HTTP status is checked first. The result is true
                    // only when the body exists and its success flag is true, so a 2xx reply with
                    // no body gives false.
                    if (response != null && response.isSuccessful) {
                        val body = response.body()
                        completion(body?.success == true)
                    } else {
                        completion(false)
                    }
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                }
            })
        }

        /**
         * Refreshes the stored user from the server with no dialog, no toast and no Context.
         * Failure leaves the saved user unchanged.
         */
        fun getProfile(profileId: Int, completion: (Boolean) -> Unit) {
            val call = RetroClient.apiService.getProfile(profileId)

            call.enqueue(object: Callback<ProfileResult> {
                override fun onFailure(call: Call<ProfileResult>, t: Throwable?) {
                    Util.print("getProfile onFailure: ${t?.message}")
                    completion(false)
                }

                override fun onResponse(
                    call: Call<ProfileResult>,
                    response: Response<ProfileResult>?
                ) {
                    Util.print("getProfile onResponse: $response")
                    val body = response?.body()
                    Util.print("getProfile onResponse body: $body")

                    if (body != null && body.success) {
                        val user = body.toUser()
                        user.save()
                        completion(true)
                    } else {
                        completion(false)
                    }
                }
            })
        }

        /**
         * Sends the survey answers and then refreshes the profile. completion takes no arguments
         * and runs in every case, so callers can't tell whether the send worked.
         */
        fun sendRatiosSurvey(user: User, context: Context, ratio1 : Int, ratio2: Int, ratio3: Int, finalRatio: Int, completion: () -> Unit) {

            val params = HashMap<String, Any>()
            params["created_by"] = user.serverID
            // The result is JSON text built by string interpolation; for example ratios 1, 2, 3
            // and final 4 give {"ratio1": 1, "ratio2": 2, "ratio3": 3, "finalRatio": 4}.
            params["result"] = "{\"ratio1\": $ratio1, \"ratio2\": $ratio2, \"ratio3\": $ratio3, \"finalRatio\": $finalRatio}"

            Util.print("parameters: $params")

            Toast.makeText(context, R.string.sending_ratios_survey, Toast.LENGTH_LONG).show()

            RetroClient.apiService.sendRatiosSurvey(params).enqueue(object: Callback<RatiosSurveyResult> {
                override fun onFailure(call: Call<RatiosSurveyResult>, t: Throwable) {
                    Toast.makeText(context, R.string.error_saving_in_server, Toast.LENGTH_LONG).show()
                    completion()
                }

                override fun onResponse(
                    call: Call<RatiosSurveyResult>,
                    response: Response<RatiosSurveyResult>?
                ) {
                    val body = response?.body()

                    if (body != null) {

                        if (body.success) {
                            // User.current must be non-null here or the !! throws. The profile
                            // refresh's Boolean is ignored, and the saved toast appears after the
                            // refresh whatever its outcome.
                            getProfile(User.current!!.serverID) {
                                Toast.makeText(context, R.string.ratios_survey_saved, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(
                                context,
                                R.string.error_saving_in_server,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // This runs before the getProfile refresh has replied, and also when the body
                    // is null, in which case no toast is shown.
                    completion()
                }
            })
        }

        /**
         * Uploads a JPEG file with the user's server id and passes the classification reply, or
         * null, to completion.
         */
        fun sendPicture(user: User, file : File, context: Context, completion: (PictureClassificationResult?) -> Unit) {

            // The form part is always named "file" with the filename "image.jpg", whatever the
            // name of the file on disk.
            val requestFile = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
            val filePart = MultipartBody.Part.createFormData("file", "image.jpg", requestFile)
            // The created_by part carries the numeric serverID as text.
            val userIdPart = RequestBody.create("text/plain".toMediaTypeOrNull(), user.serverID.toString())

            val dialog = Util.setProgressDialog(context, context.getString(R.string.uploading_image), true)

            RetroClient.apiService.sendPicture(filePart, userIdPart).enqueue(object:
                Callback<PictureClassificationResult> {
                override fun onFailure(
                    call: Call<PictureClassificationResult>,
                    t: Throwable
                ) {
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    // completion runs before the error toast, so a caller sees null before the
                    // message appears.
                    completion(null)
                    Toast.makeText(context, R.string.error_sending_picture, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(
                    call: Call<PictureClassificationResult>,
                    response: Response<PictureClassificationResult>?
                ) {
                    try {
                        dialog.dismiss()
                    } catch (e: Exception) { }
                    val body = response?.body()
                    // completion runs once, here, with whatever body there is, null included.
                    completion(body)

                    // A null body gives no toast, while a body whose data is null gives the error
                    // toast.
                    if (body != null) {
                        if (body.data == null) {
                            Toast.makeText(context, R.string.error_sending_picture, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }

        /**
         * Links each locally stored picture to the user's server account by sending created_by
         * through the feedback call, one request per picture. It has no completion; its only
         * lasting effect is saving localUser with the new serverID.
         */
        fun updateLocalMonuMAIs(localUser: LocalUser, user: User) {
            Util.print("updateLocalMonuMAIs")
            // Both counters are captured by the callbacks below, which update them as replies
            // arrive.
            var count = 0
            var errorFound = false
            // With an empty picture list no request is sent, and localUser isn't relinked or
            // saved.
            for (itemLocal in localUser.pictures) {
                val params = HashMap<String, Any>()
                params["created_by"] = user.serverID

                val call = RetroClient.apiService.sendFeedback(itemLocal.serverIdentifier, params)

                // Once a failure callback has set errorFound, later loop iterations that see it
                // skip enqueueing their calls.
                if (!errorFound) {
                    call.enqueue(object: Callback<FeedbackResult> {
                        override fun onFailure(call: Call<FeedbackResult>, t: Throwable) {
                            errorFound = true
                        }

                        override fun onResponse(
                            call: Call<FeedbackResult>,
                            response: Response<FeedbackResult>?
                        ) {
                            val body = response?.body()
                            // A rejected or bodyless reply isn't counted, so in that run the count
                            // never reaches the list size and localUser isn't saved.
                            if (body!= null && body.success) {
                                // The save runs once every picture has been linked.
                                count++
                                if (count == localUser.pictures.size) {
                                    Util.print("updateLocalMonuMAIs count == localUser.pictures.size")
                                    // The local record takes the account's serverID, which ties
                                    // the local pictures to that user.
                                    localUser.serverID = user.serverID
                                    localUser.save()
                                }
                            }
                        }
                    })
                }
            }
        }

        /**
         * Sends the user's rating for a picture, with optional corrected styles and location. On
         * success it updates pictureItem in memory and saves the user. Toasts report progress and
         * errors.
         */
        fun sendFeedback(user: User, pictureItem : PictureItem, userFeedback : Int, newStyles : List<PictureItem.ArtStyle>, context: Context, completion: (Boolean) -> Unit) {

            // Identifies the picture to the feedback endpoint.
            val itemServerIdentifier = pictureItem.serverIdentifier

            val params = HashMap<String, Any>()
            params["user_feedback"] = userFeedback

            val userStyleIds = ArrayList<Int>()
            if (newStyles.isNotEmpty()) {

                for (style in newStyles) {
                    // Style ids are ordinals shifted by one; styles at ordinals 0 and 2 give [1,
                    // 3], which is sent as the text "[1, 3]" from toString.
                    userStyleIds.add(style.ordinal + 1)
                }
                params["user_style_ids"] = userStyleIds.toString()
            }

            // Location is sent only when place is non-empty and both coordinates are present. If
            // any one is missing, all three are left out.
            if (!pictureItem.place.isNullOrEmpty() && pictureItem.latitude != null && pictureItem.longitude != null) {
                params["place"] = pictureItem.place.toString()
                params["latitude"] = pictureItem.latitude!!
                params["longitude"] = pictureItem.longitude!!
            }

            Util.print("parameters $params")

            Toast.makeText(context, R.string.sending_feedback, Toast.LENGTH_LONG).show()

            RetroClient.apiService.sendFeedback(itemServerIdentifier, params).enqueue(object: Callback<FeedbackResult> {
                override fun onFailure(call: Call<FeedbackResult>, t: Throwable) {
                    Toast.makeText(context, R.string.error_sending_feedback, Toast.LENGTH_LONG).show()
                    completion(false)
                }

                override fun onResponse(
                    call: Call<FeedbackResult>,
                    response: Response<FeedbackResult>?
                ) {
                    Util.print("sendFeedback onResponse $response")
                    val body = response?.body()
                    Util.print("sendFeedback onResponse body ${response?.body()}")

                    if (body != null) {
                        if (body.success) {
                            // The local item changes only after the server accepts. Its styles are
                            // replaced only when new ones were sent, so an empty newStyles list
                            // keeps the old ones.
                            pictureItem.userFeedback = userFeedback
                            if (userStyleIds.isNotEmpty()) {
                                pictureItem.userStyleIds = userStyleIds
                            }

                            user.save()
                            Toast.makeText(context, R.string.feedback_sent, Toast.LENGTH_LONG).show()
                            completion(true)
                        } else {
                            Toast.makeText(
                                context,
                                R.string.error_sending_feedback,
                                Toast.LENGTH_LONG
                            ).show()
                            completion(false)
                        }
                    } else {
                        Toast.makeText(context, R.string.error_sending_feedback, Toast.LENGTH_LONG).show()
                        completion(false)
                    }
                }
            })
        }

        /**
         * Fetches pictures: the full list when createdBy is empty, otherwise the pictures of that
         * creator. force skips the cache. completion gets the reply, or null on failure.
         */
        fun getPictures(createdBy : String, force : Boolean, showDialog : Boolean, context: Context, completion: (PictureRetrievalResult?) -> Unit) {

            if (!force) {
                // Only the full list is cached, so only a request for it is answered from the cache.
                if (pictureRetrievalResult != null && createdBy.isEmpty()) {
                    completion(pictureRetrievalResult)
                    return
                }
            }
            val dialog = Util.setProgressDialog(context, context.getString(R.string.retrieving_pictures), showDialog)

            // A non-empty createdBy selects the per-user endpoint; an empty one selects the full
            // list.
            val call : Call<PictureRetrievalResult> = if (createdBy.isNotEmpty()) {
                RetroClient.apiService.getPicturesByUserId(createdBy)
            } else {
                RetroClient.apiService.getPictures()
            }

            call.enqueue(object: Callback<PictureRetrievalResult> {
                override fun onFailure(call: Call<PictureRetrievalResult>, t: Throwable?) {
                    Util.print("getPictures createdBy: $createdBy, onFailure: ${t?.message}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    // A failure clears only the full-list cache; User.userPictures keeps its old
                    // contents.
                    if (createdBy.isEmpty()) {
                        pictureRetrievalResult = null
                    }
                    completion(null)
                    Toast.makeText(context, R.string.error_retrieving, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(
                    call: Call<PictureRetrievalResult>,
                    response: Response<PictureRetrievalResult>?
                ) {
                    Util.print("getPictures createdBy: $createdBy, onResponse $response")
                    Util.print("getPictures createdBy: $createdBy, onResponse body ${response?.body()}")
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    val body = response?.body()

                    // The full list is cached even when the body is null, which leaves nothing
                    // cached. A per-user reply replaces User.userPictures instead, and a missing
                    // body or item list gives an empty list.
                    if (createdBy.isEmpty()) {
                        pictureRetrievalResult = body
                    } else {
                        User.userPictures = mutableListOf()
                        User.userPictures = body?.pictureItems?.toMutableList() ?: mutableListOf()
                    }

                    completion(body)

                    // The error toast appears only for the full list, when its data is null or
                    // empty. An empty per-user list is treated as a normal result.
                    if (body?.data.isNullOrEmpty() && createdBy.isEmpty()) {
                        Toast.makeText(context, R.string.error_retrieving, Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

        /**
         * Fetches one picture by id with no dialog or toast, and remembers the reply in
         * pictureIndividualRetrievalResult.
         */
        fun getPictureById(imageId : Int, completion: (PictureIndividualRetrievalResult?) -> Unit) {

            val call = RetroClient.apiService.getPictureById(imageId)
            call.enqueue(object:Callback<PictureIndividualRetrievalResult> {
                override fun onFailure(
                    call: Call<PictureIndividualRetrievalResult>,
                    t: Throwable
                ) {
                    pictureIndividualRetrievalResult = null
                    completion(null)
                }

                override fun onResponse(
                    call: Call<PictureIndividualRetrievalResult>,
                    response: Response<PictureIndividualRetrievalResult>?
                ) {
                    val body = response?.body()
                    pictureIndividualRetrievalResult = body
                    completion(body)
                }
            })
        }

        /**
         * Sends a crop rectangle and aspect ratio for a picture, then fetches the picture again.
         * completion is true only if both steps succeed.
         */
        fun sendProportion(imageId : Int, aspectRatio : Int, x : Int, y : Int, width : Int, height : Int, context: Context, completion: (Boolean) -> Unit) {

            val params = HashMap<String, Any>()
            params["image_id"] = imageId
            params["aspect_ratio"] = aspectRatio

            params["x"] = x
            params["y"] = y
            params["width"] = width
            params["height"] = height

            // The reply is read as a plain map; only its HTTP status is used below.
            val call : Call<HashMap<String, Any>> = RetroClient.apiService.sendProportion(params)

            val dialog = Util.setProgressDialog(context, context.getString(R.string.sending_proportion), true)

            call.enqueue(object :Callback<HashMap<String, Any>>{
                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    try {
                        dialog.dismiss()
                    } catch (e : Exception) { }
                    Toast.makeText(context, R.string.error_sending_feedback, Toast.LENGTH_LONG).show()
                    completion(false)
                }

                override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>?) {
                    if (response?.isSuccessful == true) {
                        // After the server accepts, the picture is fetched again. The dialog stays
                        // up until that fetch replies, and a null result turns the whole call into
                        // false.
                        getPictureById(imageId) {
                            if (it != null) {
                                Toast.makeText(context, R.string.sended_proportion, Toast.LENGTH_LONG).show()
                                completion(true)
                            } else {
                                completion(false)
                            }
                            try {
                                dialog.dismiss()
                            } catch (e : Exception) { }
                        }
                    } else {
                        // A non-2xx reply shows the proportion error toast and completes with
                        // false, then the dialog is dismissed.
                        Toast.makeText(context, R.string.error_sending_proportion, Toast.LENGTH_LONG).show()
                        completion(false)
                        try {
                            dialog.dismiss()
                        } catch (e : Exception) { }
                    }
                }
            })
        }

        /**
         * Loads notifications. A non-forced call with a non-empty cache completes with true at
         * once. An HTTP error or a null body clears the cache.
         */
        fun getNotifications(force : Boolean, completion : (Boolean) -> Unit) {
            if (!force) {
                if (notifications.isNotEmpty()) {
                    completion(true)
                    return
                }
            }

            val call = RetroClient.apiService.getNotifications()
            call.enqueue(object : Callback<NotificationRetrievalResult> {
                override fun onFailure(call: Call<NotificationRetrievalResult>, t: Throwable) {
                    completion(false)
                }

                override fun onResponse(
                    call: Call<NotificationRetrievalResult>,
                    response: Response<NotificationRetrievalResult>?
                ) {
                    if (response?.isSuccessful == true) {
                        val body = response.body()
                        if (body != null) {
                            // The server's list replaces the cache. If that list is empty, the
                            // next non-forced call fetches again.
                            notifications = body.notifications
                            completion(true)
                        } else {
                            notifications = emptyList()
                            completion(false)
                        }
                    } else {
                        notifications = emptyList()
                        completion(false)
                    }
                }
            })
        }

        /**
         * Loads news with the same cache rules as getNotifications: a non-empty cache answers a
         * non-forced call at once, and an HTTP error or a null body clears it.
         */
        fun getNews(force : Boolean, completion : (Boolean) -> Unit) {
            if (!force) {
                if (news.isNotEmpty()) {
                    completion(true)
                    return
                }
            }

            val call = RetroClient.apiService.getNews()
            call.enqueue(object : Callback<NewsRetrievalResult> {
                override fun onFailure(call: Call<NewsRetrievalResult>, t: Throwable) {
                    completion(false)
                }

                override fun onResponse(
                    call: Call<NewsRetrievalResult>,
                    response: Response<NewsRetrievalResult>?
                ) {
                    if (response?.isSuccessful == true) {
                        val body = response.body()
                        if (body != null) {
                            // The server's list replaces the cache. An empty list means the next
                            // non-forced call goes back to the server.
                            news = body.news
                            completion(true)
                        } else {
                            news = emptyList()
                            completion(false)
                        }
                    } else {
                        news = emptyList()
                        completion(false)
                    }
                }
            })
        }

        /**
         * Shows the server's error message from an unsuccessful response and always completes with
         * false. When there is no error body, or it is empty, no toast is shown.
         */
        private fun showErrorMessage(context: Context, response: Response<*>?, defaultError : String = context.getString(R.string.error), completion: (Boolean) -> Unit) {
            var errorMessage : String = defaultError
            // string() reads the OkHttp body stream, which can be read only once, so the error
            // body can't be read again after this.
            val errorJsonString : String? = response?.errorBody()?.string()
            Util.print("errorJsonString $errorJsonString")

            if (!errorJsonString.isNullOrEmpty()) {

                try {
                    val jsonObject = JSONObject(errorJsonString)
                    // The expected shape is an object whose "data" array holds, at index 0, a
                    // string that is itself a JSON object with "message". For example
                    // {"data":["{\"message\":\"Bad email\"}"]} shows the toast "Bad email".
                    val dataArray: JSONArray = jsonObject.getJSONArray("data")
                    val messageJSONObject = JSONObject(dataArray.getString(0))
                    errorMessage = messageJSONObject.getString("message")
                    Util.print("errorMessage: $errorMessage")
                } catch (e: JSONException) {
                    Util.print("No valid json ${e.message}")
                } finally {
                    // Because this runs in finally, a toast appears even when parsing fails, and
                    // it then shows defaultError.
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    completion(false)
                }
            } else {
                completion(false)
            }
        }
    }
}
