package es.jalbelor.monumai.views.activities

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import es.jalbelor.monumai.utils.ViewUtils

abstract class BaseActivity : AppCompatActivity() {

    private var previousSystemVisibility: Int? = null
    private var previousAttributes: WindowManager.LayoutParams? = null
    private var previousStatusBarColor: Int? = null
    private var previousNavigationBarColor: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs 100 ms after creation, once the window is set up, instead of within onCreate.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.setRecentBarColor(this)
        }, 100)
    }

    override fun onResume() {
        super.onResume()
        ViewUtils.hideKeyboard(this)
        // Repeats the keyboard hide after the current frame, for focus that lands after onResume,
        // and clears the double-action guard.
        Handler(Looper.getMainLooper()).post {
            ViewUtils.hideKeyboard(this)
            ViewUtils.resetPreventTime()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun isDark(): Boolean {
        // Null-safe chain: with no configuration the comparison is false, so light mode is
        // assumed.
        return resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun transparentStatusAndNavigation(
        alwaysToolbarWhite: Boolean = false,
        alwaysNavBarWhite: Boolean = false,
        darkStatusNavBar: Boolean = false,
        systemUiScrim: Int = Color.parseColor("#40000000")
    ) {
        // Pick light or dark status bar icons
        // A copy is changed, so the window's own attributes can be saved below before they are
        // replaced.
        val attributes = WindowManager.LayoutParams().apply { copyFrom(window.attributes) }
        var mStatusBarColor: Int = systemUiScrim
        var mNavigationBarColor: Int = systemUiScrim
        var systemVisibilityFlags = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var flags = systemVisibilityFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // White toolbar or night mode drops the light-status flag, giving light icons;
            // darkStatusNavBar forces dark icons.
            if (!darkStatusNavBar && (alwaysToolbarWhite || isDark())) {
                flags = 0
            }
            systemVisibilityFlags = flags
            // On M and later the status bar is fully transparent; older versions keep the scrim so
            // white icons stay readable.
            mStatusBarColor = 0
        }
        // Pick light or dark navigation bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val flags = if (!darkStatusNavBar && (alwaysNavBarWhite || isDark())) {
                // Clears only the light-navigation bit, leaving the status bar choice above
                // intact.
                systemVisibilityFlags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            } else {
                systemVisibilityFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            systemVisibilityFlags = flags
            mNavigationBarColor = 0
        }
        systemVisibilityFlags =
            systemVisibilityFlags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Each previous value is saved just before it is replaced; a second call overwrites them
        // with the already changed state.
        previousSystemVisibility = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = systemVisibilityFlags

        // Request translucent status and navigation bars
        attributes.flags =
            attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        // Translucent flags are added and then cleared, so the net result is both off whatever
        // they were before.
        attributes.flags =
            attributes.flags and (
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    ).inv()

        // Set status and navigation bars to transparent color
        previousStatusBarColor = window.statusBarColor
        window.statusBarColor = mStatusBarColor

        previousNavigationBarColor = window.navigationBarColor
        window.navigationBarColor = mNavigationBarColor
        // Apply window attributes
        previousAttributes = WindowManager.LayoutParams().apply { copyFrom(window.attributes) }
        window.attributes = attributes
        // Lets content draw under the system bars. restoreTransparentStatusNavigation clears this
        // flag again with the saved attributes.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    /**
     * Each value is restored only if transparentStatusAndNavigation saved it; before any call this
     * does nothing.
     */
    fun restoreTransparentStatusNavigation() {
        if (previousSystemVisibility != null) {
            window.decorView.systemUiVisibility = previousSystemVisibility!!
        }
        if (previousStatusBarColor != null) {
            window.statusBarColor = previousStatusBarColor!!
        }
        if (previousNavigationBarColor != null) {
            window.navigationBarColor = previousNavigationBarColor!!
        }
        if (previousAttributes != null) {
            // previousAttributes is a copy taken before any change, so the original flags return.
            window.attributes = previousAttributes
        }
    }
}
