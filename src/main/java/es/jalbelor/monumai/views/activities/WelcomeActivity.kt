/*
 * Start screen whose three buttons open the login, about-project and about-us screens. Each launch
 * is wrapped in ViewUtils.preventDoubleAction. While the screen is in front, it also forces a
 * white navigation bar and puts the earlier color back when paused.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import es.jalbelor.monumai.R
import es.jalbelor.monumai.utils.ViewUtils

class WelcomeActivity : AppCompatActivity() {

    /**
     * Null until the first onResume; it holds the color that onPause puts back.
     */
    private var currentNavigationColor: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, with false as its second argument.
        ViewUtils.setStatusBarTransparent(this, false)
        setContentView(R.layout.activity_welcome)

        findViewById<MaterialButton>(R.id.loginButton)?.setOnClickListener {
            ViewUtils.preventDoubleAction {
                val loginIntent = Intent(this, LoginActivity::class.java)
                startActivity(loginIntent)
            }
        }

        // Despite the button's name, this opens AboutProjectActivity.
        findViewById<MaterialButton>(R.id.createUserButton)?.setOnClickListener {
            ViewUtils.preventDoubleAction {
                val aboutProjectIntent = Intent(this, AboutProjectActivity::class.java)
                startActivity(aboutProjectIntent)
            }
        }

        findViewById<MaterialButton>(R.id.aboutUsButton)?.setOnClickListener {
            ViewUtils.preventDoubleAction {
                val aboutUsIntent = Intent(this, AboutUsActivity::class.java)
                startActivity(aboutUsIntent)
            }
        }

        // Same delayed reset as on the upgrade screen, 300 ms after creation on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            ViewUtils.resetPreventTime()
        }, 300)
    }

    override fun onResume() {
        super.onResume()

        // Se captura el color actual de la barra de navegación y se cambia temporalmente
        // a blanco; en onPause() se restaura
        this.currentNavigationColor = this.window?.navigationBarColor
        this.window?.navigationBarColor = Color.WHITE
    }

    override fun onPause() {
        super.onPause()
        // If no color was captured, for example because the window was null, the bar color is left
        // unchanged.
        this.currentNavigationColor?.let {
            this.window?.navigationBarColor = it
        }
    }
}
