/*
 * Lets the user request a password reset by email. The recover button validates the field, hides
 * the keyboard and passes the trimmed email to ServiceManager; on success it shows a toast and
 * goes back.
 */
package es.jalbelor.monumai.views.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import es.jalbelor.monumai.R
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils

class ForgotPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        findViewById<MaterialButton>(R.id.recoverPassword)?.setOnClickListener {
            if (validate()) {
                ViewUtils.hideKeyboard(this)
                // Only the success case acts here; on failure the screen stays open with the
                // entered email.
                ServiceManager.forgotPassword(findViewById<TextInputEditText>(R.id.recoverEmail).text?.trim().toString(), this) { success: Boolean ->
                    if (success) {
                        Toast.makeText(this, R.string.forgot_password_success, Toast.LENGTH_LONG).show()
                        onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Up navigation behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The short-circuit && checks the email format only after the required check passes, and both
     * checks receive the field and its input layout.
     */
    private fun validate(): Boolean {
        return ValidateUtils.required(findViewById<TextInputEditText>(R.id.recoverEmail), findViewById<TextInputLayout>(R.id.recoverEmailInputLayout)) &&
                ValidateUtils.isEmail(findViewById<TextInputEditText>(R.id.recoverEmail), findViewById<TextInputLayout>(R.id.recoverEmailInputLayout))
    }
}
