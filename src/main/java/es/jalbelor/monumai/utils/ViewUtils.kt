package es.jalbelor.monumai.utils

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import es.jalbelor.monumai.R

@Suppress("unused")
object ViewUtils
{
    // One shared timestamp for the whole app, so a click on any view blocks clicks on every other
    // view for the duration.
    private var mLastClickTime: Long = 0

    /**
     * Reset the timer to prevent double clicks.
     */
    fun resetPreventTime()
    {
        mLastClickTime = 0
    }

    /**
     * To prevent double clicks add [ViewUtils.preventDoubleAction] on the onClick method and put your code on the completion.
     *
     * @param duration      Time setup to prevent the next click.
     * @param completion    Something to do.
     */
    fun preventDoubleAction(duration: Long = 1000, completion: () -> Unit)
    {
        // elapsedRealtime is used because it is monotonic and not changed by clock adjustments;
        // with the timestamp at 0 the first call always passes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < duration)
        {
            return
        }
        // The time is recorded before completion runs, so a completion that triggers another
        // guarded action inside it is blocked.
        mLastClickTime = SystemClock.elapsedRealtime()
        completion()
    }

    /**
     * Hide View with an animation
     *
     * @param view      To hide
     * @param duration  Duration of the animation. Default 300.
     * @param force     If you want force the view to have this animation. Default false.
     * @param completion    On finish the animation, set completion to do something.
     */
    fun animHideView(view: View?, duration: Long = 300, force: Boolean = false, completion: () -> Unit = {})
    {
        // A null view gives a null alpha, which differs from 0f, so the completion still runs
        // after the delay.
        if (view?.alpha != 0f || force)
        {
            view?.animate()?.alpha(0f)?.setDuration(duration)

            // The completion is timed by a separate delay of the same duration, not by the
            // animation's end, so it runs even if the animation is cancelled.
            Handler(Looper.getMainLooper()).postDelayed({
                completion()
            }, duration)
        }
    }

    /**
     * Show View with an animation
     *
     * @param view      To show
     * @param duration  Duration of the animation. Default 300.
     * @param completion    On finish the animation, set completion to do something.
     */
    fun animShowView(view: View?, duration: Long = 300, completion: () -> Unit = {})
    {
        // A view already fully visible skips both the animation and the completion.
        if (view?.alpha != 1f)
        {
            view?.animate()?.alpha(1f)?.setDuration(duration)

            Handler(Looper.getMainLooper()).postDelayed({
                completion()
            }, duration)
        }
    }

    /**
     * Show the keyboard
     *
     * @param activity      Actual Activity to get current view
     * @param editText      EditText to get focus and show the keyboard
     */
    fun showKeyboard(activity: Activity?, editText: EditText?)
    {
        editText?.requestFocus()
        // A null activity gives no input manager, and then nothing is shown.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Hide the keyboard
     *
     * @param context   Actual activity to get the current view and hide the keyboard.
     */
    fun hideKeyboard(context: Context?)
    {
        // A null context has no keyboard to hide.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = if (context is AppCompatActivity)
        {
            // Only an AppCompatActivity supplies a focused view; any other context falls through
            // to a new detached view.
            context.currentFocus
        }
        else
            null

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null)
        {
            // A fresh view is not attached to a window, so its token is null and hiding has no
            // effect on the keyboard in that case.
            view = View(context)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * Change status bar transparent.
     *
     * @param activity to get and set current view.
     */
    fun setStatusBarTransparent(activity: Activity)
    {
        val window = activity.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Laying out fullscreen and stable lets content draw under the transparent status bar
        // while insets stay fixed.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window?.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Change status bar transparent and change colors to white or dark based on device.
     *
     * @param activity to get and set current view.
     * @param whiteStatusBarIcons true means white and dark false
     */
    fun setStatusBarTransparent(activity: Activity, whiteStatusBarIcons: Boolean)
    {
        val window = activity.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window?.statusBarColor = Color.TRANSPARENT
        // When dark icons are wanted the theme's windowLightStatusBar decides; when white icons
        // are wanted flags are left as set above, which clears the light flag.
        if (!whiteStatusBarIcons)
            whiteStatusBar(activity)

        // The navigation bar is always set to white here, whatever the status bar choice.
        whiteNavigation(activity)
    }

    /**
     * Things to do on status bar in case of need, an alternative way to do that.
     *
     * @param activity to get and set current view.
     */
    @TargetApi(23)
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun whiteStatusBar(activity: Activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            val window = activity.window
            // The styled attribute array must be recycled after reading, as done on the next
            // lines.
            val backgroundWindowAttr = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowLightStatusBar))
            val lightStatusBar = backgroundWindowAttr.getBoolean(0, false)
            backgroundWindowAttr.recycle()
            val decor = window.decorView
            // The current flags are read back so the layout flags set by the caller stay in place
            // and only the light bit changes.
            var ui = decor.systemUiVisibility
            if (lightStatusBar)
            {
                ui = ui or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            else
            {
                ui = ui and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            window.decorView.systemUiVisibility = ui
        }
    }

    /**
     * Things to do on bottom navigation bar.
     *
     * @param activity to get and set current view.
     */
    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    private fun whiteNavigation(activity: Activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            val window = activity.window
            val backgroundWindowAttr = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowLightNavigationBar))
            val lightNavigationBar = backgroundWindowAttr.getBoolean(0, false)
            backgroundWindowAttr.recycle()
            val decor = window.decorView
            var ui = decor.systemUiVisibility
            ui = if (lightNavigationBar)
            {
                ui or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            else
            {
                ui and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
            window.decorView.systemUiVisibility = ui
            window.navigationBarColor = ContextCompat.getColor(activity, R.color.white)
        }
    }

    /**
     * Change navigation bar color transparent and change colors to white or dark based on device.
     *
     * @param activity to get and set current view.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun setTransparentNavigation(activity: Activity)
    {
        // Below API 27 this does nothing even though the annotation allows API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            val window = activity.window
            val backgroundWindowAttr = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowLightNavigationBar))
            val lightNavigationBar = backgroundWindowAttr.getBoolean(0, false)
            backgroundWindowAttr.recycle()
            val decor = window.decorView
            var ui = decor.systemUiVisibility
            ui = if (lightNavigationBar)
            {
                ui or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            else
            {
                ui and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
            window.decorView.systemUiVisibility = ui
            window.navigationBarColor = ContextCompat.getColor(activity, android.R.color.transparent)
        }
    }

    /**
     * Set the app label, icon and color shown for this task in the recents screen.
     *
     * @param activity to get current view.
     * @param colorRes to set color.
     */
    fun setRecentBarColor(activity: Activity, colorRes: Int = R.color.colorPrimary)
    {
        val taskDesc: ActivityManager.TaskDescription
        // From API 29 on the task description takes the icon as a resource id; older versions need
        // a decoded bitmap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            taskDesc = ActivityManager.TaskDescription(activity.getString(R.string.app_name), R.mipmap.ic_launcher_round, ContextCompat.getColor(activity, colorRes))
        }
        else
        {
            val icon = BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher_round)
            taskDesc = ActivityManager.TaskDescription(activity.getString(R.string.app_name), icon, ContextCompat.getColor(activity, colorRes))
        }
        activity.setTaskDescription(taskDesc)
    }
}
