/*
 * Runs the app's main screen. A bottom navigation swaps a home, a photo and a lab fragment into
 * one container. A capture button gates picture taking on the current user's profile state, and
 * the action bar menu depends on the selected tab. onCreate sends a missing user to the welcome
 * screen; otherwise it starts background loads and restores the last tab from preferences. A
 * picked image path goes from onActivityResult through returnValue to onResume, which opens the
 * photo fragment with it, and onStop saves the selected tab and clears that state.
 */
package es.jalbelor.monumai.views.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fxn.pix.Options
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.LocalUser
import es.jalbelor.monumai.models.PictureCategoryItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.PreferencesManager
import es.jalbelor.monumai.utils.PreferencesManager.Properties
import es.jalbelor.monumai.utils.SharedKeys
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.custom.Pix
import es.jalbelor.monumai.views.fragments.HomeFragment
import es.jalbelor.monumai.views.fragments.PhotoFragment
import es.jalbelor.monumai.views.fragments.UserFragment
import kotlinx.android.synthetic.main.activity_main.*
import me.grantland.widget.AutofitTextView
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the navigation listener and both fragment callback interfaces, though the two
 * fragment callbacks have empty bodies.
 */
class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    HomeFragment.OnListFragmentInteractionListener,
    PhotoFragment.OnFragmentInteractionListener {
    /**
     * Picked image path. It is set in onActivityResult, read in onResume and onSaveInstanceState,
     * and reset to null on every tab selection and in onStop.
     */
    private var returnValue: String? = null
    /**
     * Set by a REQUEST_CREATED_MONUMAI result and read in onResume to switch to the lab tab. It is
     * cleared on every tab selection and in onStop.
     */
    private var backToUser = false
    /**
     * Action view of the notifications item, assigned only when the home menu is inflated. While
     * it is null, updateNotifications skips the fetch and badge update.
     */
    var notificationRootView: FrameLayout? = null
    /**
     * Action view of the profile item in the lab menu; tapping it opens ProfileActivity.
     */
    var profileRootView: FrameLayout? = null
    /**
     * The request code must match the branch in onActivityResult, and count 1 means one image at
     * most, so only index 0 of the result list is read there.
     */
    private var pixOptions = Options.init().setSpanCount(3).setCount(1).setFrontfacing(false).setMode(Options.Mode.Picture).setExcludeVideos(true).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).setPath("/DCIM/MonuMAI").setRequestCode(PhotoFragment.REQUEST_CAPTURED_IMAGE)
    /**
     * Set true when the capture-button tutorial starts. While true, onBackPressed shows no exit
     * dialog, so back does nothing.
     */
    var tutorialRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The user must be loaded before the null check. Without one, this activity finishes and
        // none of the else branch runs, but the code after the branch still does.
        User.loadCurrentUser(this)
        if (User.current == null) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
        } else {
            // Both loads are started with force = true and empty callbacks, so this activity does
            // not wait on either.
            ServiceManager.getPictures("", force = true, showDialog = false, context = this) { }

            ServiceManager.getNews(force = true) { }

            navigation?.setOnNavigationItemSelectedListener(this)

            // Home is loaded first. The tab restore below may replace it, because setting
            // selectedItemId runs onNavigationItemSelected.
            loadFragment(HomeFragment.newInstance(1))

            if (supportActionBar != null) {
                supportActionBar!!.setDisplayShowHomeEnabled(true)
                supportActionBar!!.setIcon(R.drawable.monumai_icon)
                supportActionBar!!.title = "  " + supportActionBar!!.title
            }

            // Three cases. With no email, a dialog leads to UpgradeProfileActivity; with
            // emailVerified false, it leads to ConfirmPasswordActivity; otherwise the picker
            // opens. A null emailVerified is not false, so a user with an email and a null flag
            // goes straight to capture.
            button_launch_photo?.setOnClickListener {
                var alertTitle: String
                var alertMessage: String
                var alertButton: String

                if (User.current?.email.isNullOrEmpty()) {
                    alertTitle = getString(R.string.complete_profile)
                    alertMessage = getString(R.string.complete_profile_message)
                    alertButton = getString(R.string.understood_complete)
                } else if (User.current?.emailVerified == false) {
                    alertTitle = getString(R.string.confirm_profile)
                    alertMessage = getString(R.string.confirm_profile_message)
                    alertButton = getString(R.string.understood_confirm)
                } else {
                    // A null firstTimeCapturing counts as a first time. The flag is saved as false
                    // only from the positive button, so a dialog closed any other way shows again
                    // on the next tap.
                    if (User.current == null || User.current?.firstTimeCapturing == true || User.current?.firstTimeCapturing == null) {
                        alertTitle = getString(R.string.capture_monumai)
                        alertMessage = getString(R.string.capture_monumai_message)
                        alertButton = getString(R.string.understood_)

                        val alert = MaterialAlertDialogBuilder(this@MainActivity, R.style.Theme_Dialog)
                        with (alert) {
                            setTitle(alertTitle)
                            setMessage(alertMessage)
                            setPositiveButton(alertButton) { dialog, which ->
                                User.current?.firstTimeCapturing = false
                                User.current?.save()

                                Pix.start(this@MainActivity, pixOptions)
                            }
                            create().show()
                        }
                    } else {
                        Pix.start(this@MainActivity, pixOptions)
                    }
                    // Returning here means the dialog below is built only for the two
                    // incomplete-profile cases, where all three strings were assigned.
                    return@setOnClickListener
                }

                val alert = MaterialAlertDialogBuilder(this@MainActivity, R.style.Theme_Dialog)
                with (alert) {
                    setTitle(alertTitle)
                    setMessage(alertMessage)
                    setPositiveButton(alertButton) { dialog, which ->
                        if (User.current?.email.isNullOrEmpty()) {
                            startActivity(Intent(this@MainActivity, UpgradeProfileActivity::class.java))
                        } else if (User.current?.emailVerified == false) {
                            startActivity(Intent(this@MainActivity, ConfirmPasswordActivity::class.java))
                        }
                        dialog.dismiss()
                    }
                    create().show()
                }
            }

            // SELECTED_ITEM holds the menu item id written in onStop, with 0 meaning nothing
            // stored. For example, a stored navigation_lab id selects that tab, and the listener
            // loads UserFragment.
            var itemToSelect = PreferencesManager.custom.get(Properties.SELECTED_ITEM, 0)
            if (itemToSelect > 0) {
                // Skipped when the tab is already selected, so it is not selected a second time.
                if (navigation?.selectedItemId != itemToSelect) {
                    navigation?.selectedItemId = itemToSelect
                }
                if (itemToSelect == R.id.navigation_photo) {
                    // The REQUEST_CAPTURED_IMAGE key is where onSaveInstanceState stores the picked
                    // image path. If the photo tab was restored without a path, the lab tab is
                    // shown instead of an empty PhotoFragment.
                    if (savedInstanceState?.getString(PhotoFragment.REQUEST_CAPTURED_IMAGE.toString()).isNullOrEmpty()) {
                        navigation?.selectedItemId = R.id.navigation_lab
                    } else {
                        returnValue = savedInstanceState?.getString(PhotoFragment.REQUEST_CAPTURED_IMAGE.toString())
                        Util.print("onCreate returnValue $returnValue")
                        val photoFragment = PhotoFragment()
                        val bundleFrag = Bundle()
                        bundleFrag.putString(PhotoFragment.REQUEST_CAPTURED_IMAGE.toString(), returnValue)
                        photoFragment.arguments = bundleFrag
                        // Selecting the tab makes the listener load a PhotoFragment without
                        // arguments. The next line then replaces it with the one carrying the
                        // path, so this order is required.
                        navigation?.selectedItemId = R.id.navigation_photo
                        loadFragment(photoFragment)
                    }
                }
            } else {
                // With no stored tab, home is selected; a HomeFragment was already loaded above.
                navigation?.selectedItemId = R.id.navigation_home
            }

            // The news screen opens only when the NOTIFICATION extra is present and true. It is
            // started without a result code, unlike the menu icon.
            if (intent?.extras != null && intent?.extras!!.containsKey(SharedKeys.NOTIFICATION) && intent?.extras?.getBoolean(SharedKeys.NOTIFICATION, false) == true) {
                openNotifications()
            }

            // Only an explicit false starts the tutorial; null does not. It is posted to run 100
            // ms later on the main thread, after onCreate has returned.
            if (User.current?.tutorialNewMonuMAIs == false) {
                Handler(Looper.getMainLooper()).postDelayed({
                    showTutorialNewMonuMAIs()
                }, 100)
            }
        }

        // Runs on both branches, including after the welcome redirect.
        LocalUser.loadCurrentUser(this)
        // Without a signed-in user the welcome screen was started above and there is no account
        // to link the legacy pictures to.
        if (User.current != null && LocalUser.current != null && LocalUser.current?.serverID == 0) {
            ServiceManager.updateLocalMonuMAIs(LocalUser.current!!, User.current!!)
        }

        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    /**
     * Tints the capture button with the accent color and clears the pending path and lab redirect,
     * so neither carries into the chosen tab. invalidateOptionsMenu rebuilds the action bar for
     * the new tab. Returning true lets the item become selected; an unknown id returns false and
     * the selection stays as it was.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        button_launch_photo.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this,
            R.color.colorAccent
        ))

        returnValue = null
        backToUser = false
        invalidateOptionsMenu()
        when (item.itemId) {
            R.id.navigation_home -> {
                loadFragment(HomeFragment.newInstance(1))

                return true
            }
            R.id.navigation_photo -> {
                // A PhotoFragment opened from the tab itself carries no image path argument.
                val photoFragment = PhotoFragment()
                loadFragment(photoFragment)
                return true
            }
            R.id.navigation_lab -> {
                val userFragment = UserFragment()
                loadFragment(userFragment)
                // The transaction from loadFragment commits asynchronously, so
                // UserFragment.startTutorial is posted 300 ms later rather than called at once.
                Handler(Looper.getMainLooper()).postDelayed({
                    userFragment.startTutorial()
                }, 300)

                return true
            }
        }

        return false
    }

    override fun onListFragmentInteraction(item: PictureCategoryItem?) {
    }

    override fun onFragmentInteraction(uri: Uri) {
    }

    /**
     * Only the picked path is saved here; the tab itself is restored from preferences in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PhotoFragment.REQUEST_CAPTURED_IMAGE.toString(), returnValue)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the badge each time the activity comes to the foreground.
        updateNotifications()

        // A shared flag that is true between onResume and onStop, readable through the companion
        // object.
        Companion.opened = true
        Util.print("onResume returnValue: $returnValue")
        // onActivityResult runs before onResume, so a path picked in Pix is set here and opens
        // PhotoFragment with it as argument REQUEST_CAPTURED_IMAGE.
        if (!returnValue.isNullOrEmpty()) {
            val photoFragment = PhotoFragment()
            val bundleFrag = Bundle()
            bundleFrag.putString(PhotoFragment.REQUEST_CAPTURED_IMAGE.toString(), returnValue)
            photoFragment.arguments = bundleFrag
            // Checked directly: setting selectedItemId would call the listener, which loads a
            // PhotoFragment without the path.
            navigation?.menu?.findItem(R.id.navigation_photo)?.isChecked = true
            loadFragment(photoFragment)
        }

        // Selecting lab runs the listener, which clears backToUser and loads UserFragment with its
        // tutorial.
        if (backToUser) navigation?.selectedItemId = R.id.navigation_lab
    }

    override fun onStop() {
        super.onStop()

        // Stores the current tab so onCreate can restore it. navigation is used here without a
        // null check.
        PreferencesManager.custom.set(Properties.SELECTED_ITEM, navigation.selectedItemId)
        returnValue = null
        backToUser = false

        Companion.opened = false
    }

    /**
     * super is never called, so back never closes the screen on its own. Yes ends the whole task
     * through finishAffinity, and cancel just closes the dialog.
     */
    override fun onBackPressed() {
        if (!tutorialRunning) {
            val alert = MaterialAlertDialogBuilder(this@MainActivity, R.style.Theme_Dialog)
            with (alert) {
                setTitle(R.string.exit_monumai)
                setMessage(R.string.exit_monumai_message)
                setPositiveButton(android.R.string.yes) { _, _ ->
                    finishAffinity()
                }
                setNeutralButton(android.R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                }
                create().show()
            }
        }
    }

    /**
     * The menu follows the tab selected when this runs. Home gets the notifications menu, lab gets
     * the profile menu, and photo gets none. It is rebuilt after each invalidateOptionsMenu call
     * in loadFragment and onNavigationItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        when (navigation?.selectedItemId) {
            R.id.navigation_home -> {
                this.menuInflater.inflate(R.menu.main, menu)

                // The menu's action view must be a FrameLayout, or this cast throws.
                notificationRootView = menu.findItem(R.id.menu_item_notifications).actionView as FrameLayout
                notificationRootView?.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        // Started with UPDATE_NOTIFICATION, so onActivityResult refreshes the
                        // badge when NewsActivity returns RESULT_OK.
                        startActivityForResult(Intent(this@MainActivity, NewsActivity::class.java), UPDATE_NOTIFICATION)
                    }
                }

                // Refreshes now that the action view exists; earlier calls may have found
                // notificationRootView null.
                updateNotifications()
                return true
            }
            R.id.navigation_photo -> {
            }
            R.id.navigation_lab -> {
                menuInflater.inflate(R.menu.menu_lab, menu)

                profileRootView = menu.findItem(R.id.menu_item_profile).actionView as FrameLayout
                profileRootView?.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(this, ProfileActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
            else -> {
            }
        }

        // Returns true on every tab, including photo, where nothing is inflated.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button uses the default back handling and bypasses the exit dialog in the
            // overridden onBackPressed.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
            // The about item starts its activity and then falls through to super.
            R.id.menu_item_about -> {
                ViewUtils.preventDoubleAction {
                    val intent = Intent(this, AboutUsActivity::class.java)
                    startActivity(intent)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker leaves returnValue as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Util.print("resultCode: $resultCode, requestCode $requestCode")
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PhotoFragment.REQUEST_CAPTURED_IMAGE -> {
                    try {
                        // A missing list yields null. An empty list makes get(0) throw, and
                        // returnValue keeps its previous value. Whenever it ends up null, finally
                        // shows the error toast.
                        returnValue = data?.getStringArrayListExtra(Pix.IMAGE_RESULTS)?.get(0)
                        Util.print("MainActivity onActivityResult returnValue: $returnValue")
                    } catch (exc: Exception) {
                    } finally {
                        if (returnValue == null) Toast.makeText(this@MainActivity, R.string.error,
                            Toast.LENGTH_SHORT).show()
                    }
                }
                // REQUEST_CREATED_MONUMAI only sets a flag. The switch to the lab tab happens in
                // onResume.
                PhotoFragment.REQUEST_CREATED_MONUMAI -> backToUser = true
                // Runs when NewsActivity, started from the menu icon, returns RESULT_OK.
                UPDATE_NOTIFICATION -> {
                    updateNotifications()
                }
            }
        }
    }

    /**
     * Uses no request code, so the badge is refreshed only on the next onResume.
     */
    private fun openNotifications() {
        ViewUtils.preventDoubleAction {
            val notificationsIntent = Intent(this, NewsActivity::class.java)
            startActivity(notificationsIntent)
        }
    }

    /**
     * Hides the badge at once, then after 100 ms raises LATEST_NOTIFICATION to the highest unread
     * id, with -1 as the default. For example, a stored 5 with unread ids 3 and 7 stores 7, while
     * unread 3 alone keeps 5. If the menu view exists, it then refetches and shows the unread
     * count. A callback with newData false leaves the badge hidden.
     */
    private fun updateNotifications() {
        notificationRootView?.findViewById<CardView>(R.id.notificationCountContainer)?.visibility = View.GONE

        Handler(Looper.getMainLooper()).postDelayed({
            if (!ServiceManager.notifications.isNullOrEmpty()) {
                val prevLatestNotification: Int = PreferencesManager.custom.get(Properties.LATEST_NOTIFICATION, -1)
                // maxByOrNull gives null when nothing is unread, so nothing is stored.
                val newLatestNotification = ServiceManager.notifications.filter { !it.read }.maxByOrNull { it.id }?.id
                if (newLatestNotification != null && newLatestNotification > prevLatestNotification) {
                    PreferencesManager.custom.set(Properties.LATEST_NOTIFICATION , newLatestNotification)
                }
            }

            if (notificationRootView != null) {
                Util.print("updateNotifications")

                ServiceManager.getNotifications(true) { newData ->
                    if (newData) {
                        // With a count of 0 the badge stays hidden; otherwise the count is written
                        // as text. For example, 3 unread shows "3".
                        val notificationsCount = ServiceManager.notifications.filter { !it.read }.count()

                        if (notificationsCount == 0) notificationRootView?.findViewById<CardView>(R.id.notificationCountContainer)?.visibility = View.GONE
                        else {
                            notificationRootView?.findViewById<CardView>(R.id.notificationCountContainer)?.visibility = View.VISIBLE
                            notificationRootView?.findViewById<AutofitTextView>(R.id.notificationsCount)?.text = notificationsCount.toString()
                        }
                    }
                }
            }
        }, 100)
    }

    /**
     * replace removes whatever fragment is in the container. Nothing is added to the back stack,
     * so back never steps through tabs. retainInstance keeps the fragment instance across
     * configuration changes, and commit runs asynchronously.
     */
    fun loadFragment(fragment: Fragment) {
        invalidateOptionsMenu()
        fragment.retainInstance = true
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment).commit()
    }

    /**
     * Results are forwarded to EasyPermissions with this activity as the receiver.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * hasPermissions is true only when every listed permission is granted, so the request runs if
     * any one is missing, using request code 1000.
     */
    fun requestPermissions() {
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_CONTACTS)
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "Se solicitan estos permisos para poder acceder a la galería de imágenes, la cámara, subir las fotografías tomadas a Internet y autocompletar algunos campos.", 1000, *perms)
        }
    }

    /**
     * Shows a highlight on the capture button. Tapping the target or the outer circle, or
     * cancelling, each starts the HomeFragment tutorial.
     */
    private fun showTutorialNewMonuMAIs() {
        tutorialRunning = true
        val target = TapTarget.forView(button_launch_photo, getString(R.string.tutorial_new_monumais))
            // All options below are optional
            .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
            .targetCircleColor(R.color.white)   // Specify a color for the target circle
            .titleTextSize(24)                  // Specify the size (in sp) of the title text
            .titleTextColor(R.color.white)      // Specify the color of the title text
            .drawShadow(true)                   // Whether to draw a drop shadow or not
            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
            .tintTarget(false)                   // Whether to tint the target view's color
            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
            .targetRadius(60)                   // Specify the target radius (in dp)

        TapTargetView.showFor(this, target, object : TapTargetView.Listener() {
            override fun onTargetClick(view: TapTargetView) {
                super.onTargetClick(view)
                view.dismiss(true)

                // Only a visible HomeFragment gets startTutorial, so on another tab nothing
                // follows the dismissal.
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment.isVisible && fragment is HomeFragment) {
                        fragment.startTutorial()
                    }
                }
            }

            override fun onOuterCircleClick(view: TapTargetView?) {
                super.onOuterCircleClick(view)
                view?.dismiss(true)

                for (fragment in supportFragmentManager.fragments) {
                    if (fragment.isVisible && fragment is HomeFragment) {
                        fragment.startTutorial()
                    }
                }
            }

            override fun onTargetCancel(view: TapTargetView) {
                super.onTargetCancel(view)
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment.isVisible && fragment is HomeFragment) {
                        fragment.startTutorial()
                    }
                }
            }
        })
    }

    /**
     * UPDATE_NOTIFICATION is the request code for NewsActivity opened from the menu. opened is the
     * shared foreground flag set in onResume and cleared in onStop.
     */
    companion object {
        const val UPDATE_NOTIFICATION = 900

        var opened = false
    }
}
