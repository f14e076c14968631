/*
 * Shows a slide tutorial built from parallel lists of texts and images, and when the user skips or
 * finishes it either closes the screen or offers a registration dialog. The choice depends on the
 * skipToFinish extra read in onCreate. The dialog starts either the Google sign-in intent or
 * CreateUserActivity directly. The Google result returns through onActivityResult, which pulls the
 * ID token and hands it to createUserGoogle, where ServiceManager.socialRegister decides whether
 * registration continues. The navigation bar is forced white while the screen is resumed and put
 * back on pause.
 */
package es.jalbelor.monumai.views.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.github.paolorotolo.appintro.model.SliderPage
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.jalbelor.monumai.R
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils

class TutorialActivity : AppIntro() {
    /**
     * Read once from the launching intent; when true, both the skip and done buttons just finish
     * the screen and never show the registration dialog.
     */
    private var skipToFinish = false
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Stays null until the first onResume, so onPause restores nothing if resume never ran.
     */
    private var currentNavigationColor: Int? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skipToFinish = intent.getBooleanExtra("skipToFinish", false)
        // The eleven texts pair by position with imageList, so text 0 gets tutorial_1 and the last
        // prompt, about choosing a user, gets user_monumai.
        val textList = listOf("1. Busca un monumento arquitectónico que tengas cerca",
        "2. Haz una fotografía y dale al botón de enviar",
        "3. Espera un poquito y te llegará la propuesta de clasificación artística que hace nuestro algoritmo de tu fotografía",
        "4. ¡Enséñale! Dinos si crees que el algoritmo ha hecho bien su tarea o si ha patinado. Solo tendrás que responder un breve cuestionario",
        "5. Sube otra fotografía (la puedes hacer, o la puedes cargar desde tu archivo fotográfico)",
        "6. Y otra",
        "7. Y todas las que quieras :)",
        "8. Y no te olvides de decirnos qué proporción te resulta más bonita de las que te iremos enseñando",
        "9. Ya puedes decir que formas parte de MonuMAI",
        "10. ¡¡Cuéntalo, anima a más gente a participar!!",
            "Para empezar indícanos un usuario para identificarte en MonuMAI")
        // This list must be at least as long as textList, or the slide loop throws
        // IndexOutOfBoundsException when it reaches the first text without an image.
        val imageList = listOf(R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.monumai_checked, R.drawable.monumais_2,
        R.drawable.monumais_3, R.drawable.monumais_10, R.drawable.spiral, R.drawable.monumai_logo, R.drawable.share_tutorial, R.drawable.user_monumai)

        // Counter kept by hand beside forEach to index imageList in step with the current text.
        var imageListTextIndex = 0
        textList.forEach { text ->
            val page = SliderPage().apply {
                title = resources.getString(R.string.tutorial_title)
                description = text
                imageDrawable = imageList[imageListTextIndex]
                bgColor = Color.WHITE;
                titleColor = Color.BLACK
                descColor = Color.BLACK
            }

            addSlide(AppIntroFragment.newInstance(page))
            imageListTextIndex++
        }
        setNextArrowColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setColorSkipButton(ContextCompat.getColor(this, R.color.colorPrimary))
        // With skipToFinish false the buttons read Saltar and Crear usuario; with it true both
        // read Finalizar, matching startLogin, which then only finishes.
        setSkipText(if (skipToFinish)"Finalizar" else "Saltar")
        setDoneText(if (!skipToFinish)"Crear usuario" else "Finalizar")
        setColorDoneText(ContextCompat.getColor(this, R.color.colorPrimary))
        setIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent), Color.parseColor("#666666")
        )

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initGoogleSignIn()

        // Runs 300 ms after creation on the main thread, not inline, and resets the timer used by
        // ViewUtils.preventDoubleAction in startLogin.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    /**
     * Skip and done take the same path, so skipping the slides still leads to the registration
     * dialog unless skipToFinish is set.
     */
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment);
        startLogin()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment);
        startLogin()
    }

    /**
     * The up arrow is treated as back, but the method still returns the superclass result rather
     * than consuming the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // The current colour is saved before the override so onPause can put back whatever the
        // window had.
        currentNavigationColor = window?.navigationBarColor
        window?.navigationBarColor = Color.WHITE
    }

    override fun onPause() {
        super.onPause()

        currentNavigationColor?.let {
            window?.navigationBarColor = it
        }
    }

    private fun startLogin(){
        // The dialog is built inside ViewUtils.preventDoubleAction, whose timer onCreate resets.
        if(skipToFinish) finish()
        else ViewUtils.preventDoubleAction {
            val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
            builder.setView(R.layout.register_dialog)
            val dialog = builder.create()
            // Its views are looked up only after show(), because an AlertDialog installs its
            // content view when it is shown; before that, findViewById would return null.
            dialog.show()

            val createUserGoogleButton = dialog.findViewById<MaterialButton>(R.id.createUserGoogleButton)
            val createUserButton = dialog.findViewById<MaterialButton>(R.id.createUserButton)

            createUserGoogleButton?.setOnClickListener {
                // Launches Google sign-in; the result is handled in onActivityResult
                startActivityForResult(mGoogleSignInClient?.signInIntent, LoginActivity.RC_SIGN_IN)
                dialog.dismiss()
            }

            createUserButton?.setOnClickListener {
                val intent = Intent(this, CreateUserActivity::class.java)
                // NEW_USER marks a plain registration, unlike REGISTER_GOOGLE_USER, which
                // createUserGoogle sets after a Google sign-in.
                intent.putExtra(CreateUserActivity.NEW_USER, true);
                startActivity(intent)

                // Both paths dismiss the dialog once their screen is started.
                dialog.dismiss()
            }
        }
    }

    private fun initGoogleSignIn(){
        // Besides email, the options request an ID token and a server auth code; only the ID token
        // is later forwarded to createUserGoogle.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)


        // Signing out right after building the client clears any account previously signed in
        // through it.
        mGoogleSignInClient?.signOut()
    }

    private fun createUserGoogle(idToken: String?){
        // A null or empty token, for example from a failed sign-in result, only shows the error
        // toast. Otherwise socialRegister reports a boolean to the callback. On true the Google
        // registration screen opens and finishAffinity closes this and the activities below it in
        // the task; on false nothing happens.
        if (!idToken.isNullOrEmpty()) {
            ServiceManager.socialRegister(idToken, this){
                if(it){
                    val intent = Intent(this, CreateUserActivity::class.java)
                    intent.putExtra(CreateUserActivity.REGISTER_GOOGLE_USER, true)
                    startActivity(intent)
                    finishAffinity()
                }
            }
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Util.print("onActivityResult resultCode: $resultCode")
        Util.print("onActivityResult resultCode OK: ${Activity.RESULT_OK}")
        Util.print("onActivityResult resultCode RESULT_CANCELED: ${Activity.RESULT_CANCELED}")

        // Only RESULT_OK combined with request code 100 reaches the sign-in handling; cancelled or
        // other results fall through silently.
        if (resultCode == Activity.RESULT_OK) {
            Util.print("requestCode: $requestCode")
            val REQUEST_CODE: Int = 100
            if(requestCode == REQUEST_CODE) {
                // A missing data intent is replaced by an empty Intent so the sign-in API always
                // receives a non-null argument.
                val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data ?: Intent())
                Util.print("result isSuccess: ${result?.isSuccess}")
                Util.print("result signInAccount account: ${result?.signInAccount?.account}")
                Util.print("result signInAccount id: ${result?.signInAccount?.id}")
                Util.print("result signInAccount displayName: ${result?.signInAccount?.displayName}")
                Util.print("result signInAccount email: ${result?.signInAccount?.email}")
                // The auth code and ID token are logged only as present or null, never with their
                // values.
                Util.print("result signInAccount serverAuthCode: ${if (result?.signInAccount?.serverAuthCode != null) "<redacted>" else null}")
                Util.print("result signInAccount idToken: ${if (result?.signInAccount?.idToken != null) "<redacted>" else null}")

                val googleToken = result?.signInAccount?.idToken

                createUserGoogle(googleToken)
            }
        }
    }
}
