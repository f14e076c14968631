/*
 * Shows the current user's profile screen. It displays the username, join date, rating as text and
 * as a bar, and the app version, and it shows a logout button only for accounts with a verified
 * email. Each time the screen resumes, `init` finds the user, fills the views, attaches the
 * listeners, and may start a one-step tutorial on the level row. The tutorial sets
 * `User.current.tutorialRating` and saves it, which stops it from being shown again on later
 * visits. The toolbar's up arrow behaves like back.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import es.jalbelor.monumai.BuildConfig
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils

import java.text.SimpleDateFormat
import java.util.Locale

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(findViewById(R.id.profileToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just on creation, so the profile is shown again with fresh
        // data after returning from `CreateUserActivity`.
        init()

        // Calls `ViewUtils.resetPreventTime` 300 ms after resume, posted on the main looper,
        // rather than calling it right away.
        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The super result is returned even when the home item has already been handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        // Get user
        val user = User.current ?: run {
            User.loadCurrentUser(this)
            User.current
        }
        if (user == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
            onBackPressed()
        } else {
            initProfile(user)
            initListeners()

            if (!user.tutorialRating) {
                startTutorial()
            }
        }

        // Set version name
        val versionView = findViewById<TextView>(R.id.version)
        // The label is set whether or not a user was found, in a form such as "1.2.0 (7)".
        versionView?.text = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    private fun initProfile(user: User) {
        Util.print("initProfile user: $user")

        val usernameView = findViewById<TextView>(R.id.profileUsername)
        usernameView?.text = user.username

        val memberFromFormat = SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault())
        val creationDateView = findViewById<TextView>(R.id.profileCreationDate)
        // For example, a date in January 2023 formats as "05/ene./2023" in a Spanish locale, and
        // becomes "05/ene/2023" once the dots are removed. Any period in a locale's short month
        // name is dropped.
        creationDateView?.text = getString(R.string.member_from, memberFromFormat.format(user.creationDate).replace(".", ""))

        val levelView = findViewById<TextView>(R.id.profileLevel)
        // The level text and the rating bar read `User.current` instead of the `user` argument.
        // The bar shows 0 when there is no current user.
        levelView?.text = (User.current?.rating).toString()

        val ratingView = findViewById<MaterialRatingBar>(R.id.profileRatingBar)
        ratingView.rating = User.current?.rating?.toFloat() ?: 0.0F

        // Logout is offered only when the email is both present and verified. The two dividers are
        // hidden or shown together with the button.
        if (user.email.isEmpty() || !user.emailVerified) {
            findViewById<View>(R.id.logoutDivider1)?.visibility = View.GONE
            findViewById<MaterialButton>(R.id.logoutButton)?.visibility = View.GONE
            findViewById<View>(R.id.logoutDivider2)?.visibility = View.GONE
        } else {
            findViewById<View>(R.id.logoutDivider1)?.visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.logoutButton)?.visibility = View.VISIBLE
            findViewById<View>(R.id.logoutDivider2)?.visibility = View.VISIBLE
        }
    }

    private fun initListeners() {
        findViewById<LinearLayout>(R.id.profileLevelContainer)?.setOnClickListener {
            // The dialog is only informational, and its single button just dismisses it.
            val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
            builder.setTitle(getString(R.string.upgrade_level))
            builder.setMessage(getString(R.string.upgrade_level_info))
            builder.setPositiveButton(getString(R.string.understood_)) { dialog, _ -> dialog.dismiss() }
            builder.show()
        }

        findViewById<MaterialButton>(R.id.editProfileButton)?.setOnClickListener {
            // Opening the edit screen is wrapped in `preventDoubleAction`. `resetPreventTime` is
            // scheduled from `onResume`.
            ViewUtils.preventDoubleAction {
                // Update user
                val intent = Intent(this, CreateUserActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<MaterialButton>(R.id.logoutButton)?.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
            builder.setTitle(getString(R.string.logout))
            builder.setMessage(getString(R.string.sure_logout))
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                User.logout()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                // After logout, `MainActivity` is started and then `finishAffinity` closes this
                // task's activities, so going back cannot return to the profile of the logged-out
                // user.
                finishAffinity()
            }
            builder.setNeutralButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }

        findViewById<AppBarLayout>(R.id.appBarLayout)?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            val range = appBarLayout.totalScrollRange
            // The scale shrinks in step with how far the app bar has collapsed. For example, with
            // a range of 200 and an offset of -100, the factor is 1 - 100/200 = 0.5. At an offset
            // of -200 the factor is 0, so the photo and data block vanish.
            val factor = (1 - Math.abs(offset).toFloat() / range)
            findViewById<MaterialCardView>(R.id.profilePhotoContainer)?.scaleX = factor
            findViewById<MaterialCardView>(R.id.profilePhotoContainer)?.scaleY = factor
            findViewById<LinearLayout>(R.id.profileDataCont)?.scaleX = factor
            findViewById<LinearLayout>(R.id.profileDataCont)?.scaleY = factor
        })
    }

    /**
     * All three exits (tapping the target, tapping the outer circle, or cancelling) set
     * `tutorialRating` to true and call `save`. This covers every way the tutorial can be closed,
     * so the check in `init` skips it from then on.
     */
    private fun startTutorial() {
        // TapTargetView
        TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.profileLevelContainer), getString(R.string.tutorial_rating))
                    .outerCircleColor(R.color.colorPrimary)
                    .outerCircleAlpha(0.96f)
                    .targetCircleColor(R.color.white)
                    .titleTextSize(24)
                    .titleTextColor(R.color.white)
                    .drawShadow(true)
                    .cancelable(true)
                    .tintTarget(true)
                    .transparentTarget(false)
                    .targetRadius(60),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        view.dismiss(true)

                        // Save
                        User.current?.tutorialRating = true
                        User.current?.save()
                    }

                    override fun onOuterCircleClick(view: TapTargetView?) {
                        super.onOuterCircleClick(view)
                        view?.dismiss(true)

                        // Save
                        User.current?.tutorialRating = true
                        User.current?.save()
                    }

                    override fun onTargetCancel(view: TapTargetView?) {
                        super.onTargetCancel(view)
                        // Save
                        User.current?.tutorialRating = true
                        User.current?.save()
                    }
                }
        )
    }
}
