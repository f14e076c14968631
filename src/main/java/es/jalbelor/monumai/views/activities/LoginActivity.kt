/*
 * Lets the user sign in with email and password or with a Google account, and opens MainActivity
 * once ServiceManager reports success. onCreate builds the Google client, signing out any cached
 * account, and wires the button listeners. The email form must pass validate before
 * ServiceManager.login is called. The Google button launches the client's sign-in intent under
 * RC_SIGN_IN, and onActivityResult pulls the ID token from the returned intent and passes it to
 * loginGoogle, which calls ServiceManager.socialLogin.
 */
package es.jalbelor.monumai.views.activities

import android.app.Activity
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
import es.jalbelor.monumai.R
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Compared in onActivityResult to tell the Google sign-in result apart from other results
         * returned to this activity.
         */
        const val RC_SIGN_IN = 100 // Request code for google login
        /**
         * Used in initGoogleSignIn both for the ID token request and for the server auth code
         * request.
         */
        const val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
    }

    // Null until initGoogleSignIn runs from onCreate, so the sign-in button listener reaches it
    // through a safe call.
    private var mGoogleSignInClient: GoogleSignInClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Set back button in toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        init()
        // Schedules ViewUtils.resetPreventTime on the main thread 300 ms after onCreate, after the
        // listeners have been set up.
        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)

    }

    /**
     * Set toolbar back button
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow arrives as android.R.id.home and is treated like the system back
        // button; the item is still passed to super afterwards.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Init listeners and google sign in
     */
    private fun init() {
        initListeners()
        initGoogleSignIn()
    }

    /**
     * Init google sign in
     */
    private fun initGoogleSignIn() {

        // Configure sign-in to request the user's ID and email address and basic profile.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GOOGLE_CLIENT_ID)
                .requestServerAuthCode(GOOGLE_CLIENT_ID)
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Clear any previously signed-in account
        mGoogleSignInClient?.signOut()
    }

    /**
     * Login with google
     */
    private fun loginGoogle(idToken:String?) {

        // A null or empty token ends here with a generic error toast, without any network call.
        if(idToken != null && idToken.isNotEmpty()) {
            ServiceManager.socialLogin(idToken, this, completion = {
                if (it) {
                    startActivity(Intent(this, MainActivity::class.java))
                    // finishAffinity closes this activity and the ones below it in the task, so
                    // pressing back from MainActivity does not return to the login screen.
                    finishAffinity()
                }
            })
        }
        else Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Set listeners
     */
    private fun initListeners() {

        loginGoogleButton?.setOnClickListener {
            startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
        }

        loginForgotPassword?.setOnClickListener {
            ViewUtils.hideKeyboard(this)
            ViewUtils.preventDoubleAction { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
        }

        loginButton?.setOnClickListener {
            if (validate()) {
                ViewUtils.hideKeyboard(this)
                // Only reached after validate passes; on failure the user stays on this screen and
                // sees a long error toast.
                ServiceManager.login(loginEmail.text.toString(), loginPassword.text.toString(), this, completion = {
                    if (it) {
                        startActivity(Intent(this, MainActivity::class.java))
                        finishAffinity()
                    }
                    else Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show()
                })
            }
        }

    }

    /**
     * Form validate
     */
    private fun validate(): Boolean {
        val emailReq = ValidateUtils.required(loginEmail, loginEmailInputLayout)
        // The email format is checked only when the field is filled in, so each field shows at
        // most one error.
        val emailValidate = if (emailReq) ValidateUtils.isEmail(loginEmail, loginEmailInputLayout) else false
        val passwordReq = ValidateUtils.required(loginPassword, loginPasswordInputLayout)
        // passwordReq is computed even when the email fails, so both fields get their error state
        // in one pass. For example, with both fields empty, emailReq, emailValidate and
        // passwordReq are all false.
        return (passwordReq && emailValidate)
    }


    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        Util.print("onActivityResult resultCode: $resultCode")
        Util.print("onActivityResult resultCode OK: ${Activity.RESULT_OK}")
        Util.print("onActivityResult resultCode RESULT_CANCELED: ${Activity.RESULT_CANCELED}")

        // Results other than RESULT_OK, such as RESULT_CANCELED, are only logged and then ignored.
        if (resultCode == Activity.RESULT_OK) {
            Util.print("requestCode: $requestCode")


            if (requestCode == RC_SIGN_IN) {


                // A null data intent is replaced by an empty Intent so the parser always receives
                // a non-null argument.
                val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data ?: Intent())

                Util.print("result isSuccess: ${result?.isSuccess}")
                Util.print("result signInAccount account: ${result?.signInAccount?.account}")
                Util.print("result signInAccount id: ${result?.signInAccount?.id}")
                Util.print("result signInAccount displayName: ${result?.signInAccount?.displayName}")
                Util.print("result signInAccount email: ${result?.signInAccount?.email}")



                // A null result or account gives a null token here, which loginGoogle turns into
                // the error toast.
                loginGoogle(result?.signInAccount?.idToken)
            }
        }

    }

}
