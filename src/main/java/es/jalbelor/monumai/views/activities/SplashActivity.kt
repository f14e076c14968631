/*
 * Splash screen that sets up Firebase and preferences, then sends the user either to the main
 * screen or to the welcome screen. With a network connection it looks for a stored server user
 * first, then a local user. A local user without a server id is first registered by sending its
 * profile. Any usable id is checked by fetching the profile before MainActivity opens, and every
 * failure leads to WelcomeActivity. Without a connection it shows a retry button that reruns init.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.button.MaterialButton
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils

class SplashActivity : AppCompatActivity() {

    /*
     * Activity lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        ViewUtils.setTransparentNavigation(this)

        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().subscribeToTopic("news")
        // Preferences are initialized here, before the token is written and read below.
        PreferencesManager.initializeFrom(this)
        // Only a non-empty token overwrites the stored one, so an earlier token is kept while none
        // is available.
        if(!FirebaseInstanceId.getInstance().token.isNullOrEmpty()) {
            PreferencesManager.custom.set(PreferencesManager.Properties.FCM_TOKEN, FirebaseInstanceId.getInstance().token)
        }

        Util.print("FCMToken: ${PreferencesManager.custom.get(PreferencesManager.Properties.FCM_TOKEN, "")}")
        Util.print("FCMToken FirebaseInstanceId: ${FirebaseInstanceId.getInstance().token}")

        init()
    }

    /*
     * Action methods
     */
    fun init() {
        if(Util.isConnectedToNetwork(this)) {
            User.loadCurrentUser(this)

            // A server-linked User takes priority, and LocalUser is only consulted when none is
            // stored.
            if(User.current == null) {
                LocalUser.loadCurrentUser(this)
                if(LocalUser.current != null) {
                    // A serverID of null or 0 both count as unregistered, matching the check in
                    // autoLogin.
                    if(LocalUser.current?.serverID != null && LocalUser.current?.serverID != 0) {
                        autoLogin(LocalUser.current?.serverID)
                    }
                    else {
                        // On success User.current is reloaded and its id is used for login. If it
                        // is still null or 0, autoLogin falls through to noUser.
                        ServiceManager.sendProfile(LocalUser.current!!.toUser(), this, false, false, false) {
                            if(it) {
                                User.loadCurrentUser(this)
                                autoLogin(User.current?.serverID)
                            }
                            else {
                                noUser()
                            }
                        }
                    }
                }
                else {
                    noUser()
                }
            }
            else {
                autoLogin(User.current?.serverID)
            }
        }
        else {
            noInternet()
        }
    }

    private fun autoLogin(serverId: Int?) {
        // A missing or zero id goes straight to the welcome screen without a request.
        if(serverId != null && serverId != 0) {
            ServiceManager.getProfile(serverId) {
                if(it) {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    // finishAffinity clears this activity and those below it from the task, so
                    // Back cannot return to the splash.
                    finishAffinity()
                }
                else {
                    noUser()
                }
            }
        }
        else {
            noUser()
        }
    }

    private fun noInternet() {
        ViewUtils.animHideView(findViewById<ContentLoadingProgressBar>(R.id.progressBar))

        ViewUtils.animShowView(findViewById<TextView>(R.id.noInternetLabel))
        ViewUtils.animShowView(findViewById<MaterialButton>(R.id.retryConnectionButton))
        // Each call sets the listener again, replacing the previous one.
        findViewById<MaterialButton>(R.id.retryConnectionButton)?.setOnClickListener {
            ViewUtils.animShowView(findViewById<ContentLoadingProgressBar>(R.id.progressBar))
            ViewUtils.animHideView(findViewById<TextView>(R.id.noInternetLabel))
            ViewUtils.animHideView(findViewById<MaterialButton>(R.id.retryConnectionButton))

            // init reruns 1000 ms later on the main thread, with the progress bar shown again and
            // the retry controls hidden.
            ViewUtils.preventDoubleAction {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    init()
                }, 1000)
            }
        }
    }

    private fun noUser() {
        startActivity(Intent(this, WelcomeActivity::class.java))
        finishAffinity()
    }
}
