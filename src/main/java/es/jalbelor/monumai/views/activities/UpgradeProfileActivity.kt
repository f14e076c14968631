/*
 * Attaches either an email address or a Google account to the current user's profile on the
 * server. The email path validates the field, then sends the trimmed address with the user's
 * server ID to ServiceManager.upgradeProfile and opens ConfirmPasswordActivity on success. The
 * Google path launches the sign-in intent from the client built in onCreate and gets the answer in
 * onActivityResult, which passes the ID token to loginGoogle. loginGoogle sends the token to
 * ServiceManager.socialUpgradeProfile and, on success, restarts at MainActivity. Both paths do
 * nothing when User.current is null.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils

class UpgradeProfileActivity : AppCompatActivity() {

    /**
     * Set once by initGoogleSignIn in onCreate and read when the Google button is tapped, to build
     * the sign-in intent.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Runs before initListeners, so the client exists before any button can be tapped.
        initGoogleSignIn()
        initListeners()

        // Runs on the main thread 300 ms after creation rather than immediately.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate acts like the back button, and the event still goes on
        // to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initListeners() {
        findViewById<MaterialButton>(R.id.upgradeGoogleButton)?.setOnClickListener {
            // The request code must match the check in onActivityResult, or the sign-in result is
            // never handled.
            startActivityForResult(mGoogleSignInClient?.signInIntent, LoginActivity.RC_SIGN_IN)
        }

        findViewById<MaterialButton>(R.id.upgradeButton)?.setOnClickListener {
            if (validate()) {
                ViewUtils.hideKeyboard(this)

                // With no current user, a valid tap does nothing and shows no message.
                User.current?.let {
                    val id = it.serverID
                    val email =
                        findViewById<TextInputEditText>(R.id.upgradeEmail).text?.trim().toString()
                    // A false result leaves the user on this screen without any message, while
                    // success moves on to password confirmation.
                    ServiceManager.upgradeProfile(id, email, this) { success ->
                        if (success) {
                            Toast.makeText(this, R.string.updated_email, Toast.LENGTH_LONG).show()

                            val upgradeIntent = Intent(this@UpgradeProfileActivity, ConfirmPasswordActivity::class.java)
                            startActivity(upgradeIntent)
                        }
                    }
                }
            }
        }

    }

    private fun initGoogleSignIn() {
        // Asks for an ID token, a server auth code and the email. Only the ID token is sent on, in
        // loginGoogle; the auth code is just checked for presence in the log.
        val gsio = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(LoginActivity.GOOGLE_CLIENT_ID)
            .requestServerAuthCode(LoginActivity.GOOGLE_CLIENT_ID)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gsio)
        // Clears any cached account, so the next sign-in intent asks for an account instead of
        // silently reusing the previous one.
        mGoogleSignInClient?.signOut()
    }

    private fun loginGoogle(idToken: String?) {
        // A missing or empty token, for example from an unsuccessful sign-in result, only shows a
        // generic error toast.
        if (idToken != null && idToken.isNotEmpty()) {
            User.current?.let {
                val id = it.serverID
                ServiceManager.socialUpgradeProfile(id, idToken, this) { success ->
                    if (success) {
                        Toast.makeText(this, R.string.upgrade_success, Toast.LENGTH_LONG).show()
                        val homeIntent =
                            Intent(this@UpgradeProfileActivity, MainActivity::class.java)
                        startActivity(homeIntent)
                        // Closes this activity and those below it in the task, so pressing back in
                        // MainActivity does not return to the upgrade flow.
                        finishAffinity()
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * isEmail is checked only when required passes, so an empty field is judged by the required
     * rule alone.
     */
    private fun validate(): Boolean {
        var ok = true

        if (!ValidateUtils.required(
                findViewById(R.id.upgradeEmail), findViewById(R.id.upgradeEmailInputLayout)
            )) {
            ok = false
        } else if (!ValidateUtils.isEmail(
                findViewById(R.id.upgradeEmail), findViewById(R.id.upgradeEmailInputLayout)
            )) {
            ok = false
        }

        return ok
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Util.print("onActivityResult resultCode: $resultCode")
        Util.print("onActivityResult resultCode OK: ${RESULT_OK}")
        Util.print("onActivityResult resultCode RESULT_CANCELED: ${RESULT_CANCELED}")

        // Results other than RESULT_OK, such as a cancelled chooser, are dropped here without
        // reaching loginGoogle or its error toast.
        if (resultCode == RESULT_OK) {
            Util.print("requestCode: $requestCode")

            if (requestCode == LoginActivity.RC_SIGN_IN) {
                // A null data intent is replaced by an empty one so the call gets an argument. The
                // result then carries no account, and loginGoogle receives a null token.
                val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data ?: Intent())

                Util.print("result isSuccess: ${result?.isSuccess}")
                Util.print("result signInAccount account: ${result?.signInAccount?.account}")
                Util.print("result signInAccount id: ${result?.signInAccount?.id}")
                Util.print("result signInAccount displayName: ${result?.signInAccount?.displayName}")
                Util.print("result signInAccount email: ${result?.signInAccount?.email}")
                // Only whether the auth code and the ID token exist is logged, not their values.
                Util.print("result signInAccount serverAuthCode present: ${result?.signInAccount?.serverAuthCode != null}")
                Util.print("result signInAccount idToken present: ${result?.signInAccount?.idToken != null}")

                loginGoogle(result?.signInAccount?.idToken)
            }
        }
    }
}
