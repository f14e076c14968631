/*
 * Asks the signed-in user to re-enter their password. The email comes from User.current and is
 * shown prefilled, with a button that opens UpgradeProfileActivity to change it. On submit, the
 * password must pass ValidateUtils.required before that email and the password go to
 * ServiceManager.login. A true result shows a success toast, starts MainActivity and finishes this
 * task's activities, and false shows an error toast.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils

class ConfirmPasswordActivity : AppCompatActivity() {

    private var emailIntroduced: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        this.init()
        // Posted on the main looper, so the reset runs 300 ms after creation.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        // A null User.current passes null here through the safe calls.
        findViewById<TextInputEditText>(R.id.upgradeEmail)?.setText(User.current?.email)
        this.initListeners()

    }

    private fun initListeners() {
        findViewById<MaterialButton>(R.id.changeEmailButton)?.setOnClickListener {
            startActivity(Intent(this, UpgradeProfileActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.upgradeButton)?.setOnClickListener {
            if (!validate()) return@setOnClickListener

            // Throws if there is no current user or the user has no email.
            val email = User.current?.email!!
            // Surrounding whitespace is removed before the password is sent.
            val password = findViewById<TextInputEditText>(R.id.upgradePassword).text?.trim().toString()

            // The callback receives a single boolean telling whether the login succeeded.
            ServiceManager.login(email, password, this@ConfirmPasswordActivity, true) { result ->
                if (result) {
                    Toast.makeText(this@ConfirmPasswordActivity, R.string.upgrade_success, Toast.LENGTH_LONG).show()
                    val intent = Intent(this@ConfirmPasswordActivity, MainActivity::class.java)
                    startActivity(intent)
                    // finishAffinity closes this screen and the ones beneath it in the task, so
                    // back from MainActivity does not return to this flow.
                    finishAffinity()
                } else {
                    Toast.makeText(this@ConfirmPasswordActivity, R.string.error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** The password is required before the login is sent. */
    private fun validate(): Boolean {
        // A false result makes the upgrade click handler return before any login request is made.
        return ValidateUtils.required(findViewById<TextInputEditText>(R.id.upgradePassword), findViewById<TextInputLayout>(R.id.upgradePasswordInputLayout))
    }
}
