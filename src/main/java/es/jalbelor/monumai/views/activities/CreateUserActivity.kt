/*
 * Lets a person create a new profile or edit the stored current profile through a form with a
 * username field, an email field and spinners for birth year, genre and city. onCreate fills the
 * spinners and picks edit or create mode from the NEW_USER extra and whether a current User
 * exists. In edit mode it pre-fills the form. The create button runs validate(), builds or updates
 * a User and sends it with ServiceManager.sendProfile. On success that User becomes User.current
 * and is saved, and where the app goes next depends on the mode and the REGISTER_GOOGLE_USER
 * extra.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.R
import es.jalbelor.monumai.convenience.selectItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ValidateUtils
import es.jalbelor.monumai.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_create_user.*
import java.util.Calendar

class CreateUserActivity : AppCompatActivity() {
    /**
     * Stays null until onCreate reads the extra, so validate() must only run after that. Only true
     * forces create mode and makes email required, even when a current user exists.
     */
    var newUser: Boolean? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Birth years from 1900 up to the current year
        val yearsSpinnerList: MutableList<String> =
                mutableListOf<String>()

        val actualYear: Int = Calendar.getInstance().get(Calendar.YEAR);
        // The range is inclusive. If the current year is 2024, the list holds 125 entries, "1900"
        // to "2024".
        for (i in 1900..actualYear) {
            yearsSpinnerList.add(i.toString());
        }

        val birthYearAdapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item,
                yearsSpinnerList
        )

        birthYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        birthYearSpinner?.adapter = birthYearAdapter

        val genreItems = resources.getStringArray(R.array.login_genre_array)
        val genreItemAdapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item,
                genreItems
        )
        genreItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genreSpinner?.adapter = genreItemAdapter

        // Cities are sorted by natural String order. The chosen city is stored and restored as its
        // string, not its position, so sorting does not change saved values.
        val citiesItems = resources.getStringArray(R.array.login_cities_array).sorted()
        val citySpinnerItemAdapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item,
                citiesItems
        )
        citySpinner?.adapter = citySpinnerItemAdapter

        // If no user is held in memory, the stored one is loaded. user can still be null
        // afterwards, which leads to create mode.
        var user: User? = User.current;
        if (user == null) {
            User.loadCurrentUser(this)
            user = User.current;
        }

        // getBoolean with a default gives false when the key is missing, but the whole expression
        // is null when there are no extras. The code treats null and false alike.
        newUser = intent?.extras?.getBoolean(NEW_USER, false);
        val isUserGoogleRegistering = intent?.extras?.getBoolean(REGISTER_GOOGLE_USER);


        Util.print("createUserActivity newUser: $newUser");
        Util.print("createUserActivity isUserGoogleRegistering: $isUserGoogleRegistering");
        if (user != null && newUser != true) {

            supportActionBar?.title = getString(R.string.edit_profile)

            usernameInput?.text = SpannableStringBuilder(user.username)
            // When an email exists it is shown read-only. Otherwise the field is hidden and its
            // text stays as it is.
            if (user.email.isNotEmpty()) {
                emailInputLayout?.visibility = View.VISIBLE
                emailInput?.text = SpannableStringBuilder(user.email)
                emailInput?.isEnabled = false
                emailInputLayout?.endIconMode = TextInputLayout.END_ICON_NONE
            } else {
                emailInputLayout?.visibility = View.GONE
            }

            birthYearSpinner?.selectItem(user.birthYear.toString())
            user.genre?.let { genreSpinner?.setSelection(it.value) }
            user.city?.let { citySpinner?.selectItem(it) }

        } else {
            supportActionBar?.title = getString(R.string.create_user)
        }

        createButton?.setOnClickListener {
            // Disabling the button stops repeated submissions while a request runs. Every failure
            // path below re-enables it.
            createButton?.isEnabled = false;
            if (validate()) {
                ViewUtils.hideKeyboard(this);

                Util.print("birthYearSpinner.selectedItem: ${birthYearSpinner?.selectedItem}")
                Util.print("genreItem.selectedItem: ${genreSpinner?.selectedItem}")
                Util.print("citySpinner.selectedItem: ${citySpinner?.selectedItem}")
                // If nothing is selected or the item is not numeric, this yields null. Edit mode
                // then keeps the old year, and create mode sends 0.
                val birthYear = (birthYearSpinner?.selectedItem as? String)?.toIntOrNull()
                val genreindex = genreSpinner?.selectedItemPosition
                val city = citySpinner?.selectedItem as? String

                if (user != null && newUser != true) {
                    user.username = usernameInput?.text?.trim().toString()

                    val oldEmail = user.email;
                    val newEmail = emailInput?.text?.trim().toString();
                    // Both emails are compared as strings, and the result is passed to
                    // sendProfile. While the field is disabled the text normally equals the old
                    // email.
                    val emailModified = oldEmail != newEmail

                    user.email = emailInput?.text?.trim().toString()
                    if (birthYear != null) {
                        user.birthYear = birthYear
                    }
                    if (genreindex != null && genreindex >= 0) {
                        user.genre = User.Genre.values()[genreindex]
                    }

                    if (city != null) {
                        user.city = city
                    }
                    // Both the edit path and the create path send the fixed country code "ES".
                    user.countryCode = "ES"

                    // The callback receives a success flag. User.current is replaced only after
                    // the send succeeds, so a failed send leaves the previous current user in
                    // place.
                    ServiceManager.sendProfile(user, this, emailModified, false, true) { status ->
                        if (status) {
                            User.current = user
                            User.current?.save()

                            // A Google registration clears the task and opens the main screen. A
                            // plain edit just returns to the caller.
                            if (isUserGoogleRegistering == true) {
                                val intent = Intent(this, MainActivity::class.java)
                                startActivity(intent)
                                finishAffinity();
                            } else {
                                finish()
                            }

                        } else {
                            createButton?.isEnabled = true;
                        }
                    }
                } else {
                    val username = usernameInput?.text?.trim().toString()
                    val email = emailInput?.text?.trim().toString()

                    var genre: User.Genre? = null;
                    if (genreindex != null && genreindex >= 0) {
                        genre = User.Genre.values()[genreindex]
                    }
                    // A missing year becomes 0 and a missing city becomes "".
                    val registeredUser = User(username, email, birthYear ?: 0, genre, city ?: "",
                            "ES", false, false)

                    // Guardas perfil...
                    ServiceManager.sendProfile(registeredUser, this, false, true, true) { status ->
                        if (status) {
                            User.current = registeredUser
                            User.current?.save()
                            val intent: Intent;
                            // In NEW_USER mode the profile is saved first, then User.logout() runs
                            // and the Welcome screen opens instead of the main screen.
                            if(newUser == true) {
                                User.logout();
                                intent = Intent(this, WelcomeActivity::class.java)
                            } else {
                                intent = Intent(this, MainActivity::class.java)
                            }

                            startActivity(intent)
                            // finishAffinity also finishes the activities below this one in the
                            // task, so back does not return to the form.
                            finishAffinity();
                        } else {
                            createButton?.isEnabled = true;
                        }
                    }
                }
            }
            else
            {
                createButton?.isEnabled = true;
            }
        }
        // Runs ViewUtils.resetPreventTime on the main thread 300 ms after setup.
        Handler(Looper.getMainLooper()).postDelayed(Runnable { ViewUtils.resetPreventTime() }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like back, and the item is still passed to super, whose result
                // is returned.
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun validate(): Boolean {
        // The username must be present and must not contain a space after trimming. For example, "
        // ana " passes and "ana lopez" fails.
        var valid = ValidateUtils.required(usernameInput, findViewById(R.id.usernameInputInputLayout))
        if(valid) {
            if(usernameInput?.text?.trim()?.contains(" ") == true) {
                usernameInputInputLayout?.error = getString (R.string.login_username_blank);
                valid = false;
            }
        }
        // These checks run only in create mode. Each check is called before "&& valid", so it runs
        // even when an earlier check failed and every field shows its error.
        if (newUser == true) {
            valid = ValidateUtils.required(emailInput, findViewById(R.id.emailInputLayout))
                    && valid
            valid = ValidateUtils.isEmail(emailInput, findViewById(R.id.emailInputLayout))
                    && valid
        }
        return valid
    }

    companion object {
        /**
         * These are the intent extra keys read in onCreate.
         */
        const val NEW_USER = "NEW_USER";
        const val REGISTER_GOOGLE_USER = "REGISTER_GOOGLE_USER";
    }
}
