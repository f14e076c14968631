package es.jalbelor.monumai.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.jalbelor.monumai.R
import kotlin.math.roundToInt

object Util
{
    fun dpToPx(context: Context, dp: Int): Int
    {
        // Density is the display scale factor, so 150 dp on a 2.75 density screen gives 412.5,
        // rounded to 413 px; the result is 0 when dp is 0.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    fun print(message: String)
    {
        // Every message goes out at error level under the tag "LOG", including the validation
        // traces from ValidateUtils.
        Log.e("LOG", message)
    }

    fun loadWebPage(context: Context, url: String)
    {
        val intentBuilder = CustomTabsIntent.Builder()
        intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.chrome_tabs))
        intentBuilder.setShowTitle(true)

        // With no inJustDecodeBounds set, outWidth and outHeight are written by the decoder, so
        // the 24 values do not size the icon; only inScaled takes effect here.
        val closeIconOptions = BitmapFactory.Options()
        closeIconOptions.outWidth = 24
        closeIconOptions.outHeight = 24
        closeIconOptions.inScaled = true

        intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(context.resources, R.drawable.image_back, closeIconOptions))

        val intent = intentBuilder.build()

        // The url is parsed without checks, so a malformed or empty string reaches the custom tab
        // as it is.
        intent.launchUrl(context, Uri.parse(url))
    }

    /**
     * Create the Custom Dialog
     *
     * @param context                   Context to create the dialog
     * @param text                      Message to show in the dialog
     * @param show                      Want the dialog visible or not
     * @return alertDialog                          Return alertDialog for use later
     */
    fun setProgressDialog(context: Context, text: String = "", show: Boolean = true): AlertDialog
    {
        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Dialog)

        builder.setView(R.layout.progress)

        val dialog = builder.create()
        // Layout and background are set after create() because the dialog has a window only from
        // then on.
        dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        // With show false the dialog is built and dismissed at once, so the caller only gets an
        // instance to show later, with the default text.
        if (show)
        {
            dialog.show()
            // The message view exists only after show(), so the text is set afterwards and an
            // empty text keeps the layout's own message.
            if (text.isNotEmpty())
            {
                val messageView = dialog.findViewById<TextView>(R.id.loading_msg)
                messageView?.text = text
            }
        }
        else
        {
            dialog.dismiss()
        }
        return dialog
    }

    /**
     * Create the Custom Dialog
     *
     * @param context                   Context to create the dialog
     * @return alertDialog                          Return alertDialog for use later
     */
    fun showLoader(context: Context): AlertDialog
    {
        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Dialog)

        builder.setView(R.layout.loader)
        builder.setCancelable(false)

        val dialog = builder.create()
        dialog.show()
        // The 150 dp size is applied after show(), since the window layout set earlier can be
        // replaced when the dialog is first shown.
        dialog.window?.setLayout(dpToPx(context, 150), dpToPx(context, 150))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Method created to check if you are connected to some network.
     *
     * @param context
     *
     * @return true if there is a connected active network, false if not.
     */
    @Suppress("DEPRECATION")
    fun isConnectedToNetwork(context: Context): Boolean
    {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // A null active network, as in airplane mode, counts as not connected.
        return networkInfo != null && networkInfo.isConnected
    }
}
