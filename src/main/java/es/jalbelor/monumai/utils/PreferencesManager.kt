/*
 * Typed wrapper around two SharedPreferences stores, shared through two companion instances:
 * custom, backed by the private "MonumaiPreferences" file, and default, backed by the app's
 * default preferences. Each instance stays empty until initializeFrom, customWith or with gives it
 * a Context. Until then get returns the caller's default, exists is false and every write does
 * nothing, because preferences and editor are null. Int, Long, Float, Boolean and String values
 * use the native typed entries, and any other type is stored as Gson JSON text and parsed back on
 * read.
 */
package es.jalbelor.monumai.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson

/**
 * PreferencesManager manages internal preferences.
 *
 */
class PreferencesManager {

    enum class Properties {
        SELECTED_ITEM, FCM_TOKEN, CURRENT_USER, NEW_USER, LATEST_NOTIFICATION
    }

    // Storage.
    private var preferences: SharedPreferences? = null
    /**
     * One editor per instance, reused for every write, and each write is committed with apply.
     */
    private var editor: SharedPreferences.Editor? = null

    companion object {
        private const val customName = "MonumaiPreferences"
        /**
         * Default preferences.
         */
        val default: PreferencesManager = PreferencesManager()
        /**
         * Custom preferences.
         */
        val custom: PreferencesManager = PreferencesManager()

        fun initializeFrom(context: Context) {
            initializeCustomFrom(context)
            initializeDefaultFrom(context)
        }

        /**
         * Returns the custom preferences.
         */
        fun customWith(context: Context): PreferencesManager {
            // Skips setup when both fields are already set, so repeated calls keep the existing
            // instance.
            if ((custom.preferences != null) && (custom.editor != null)) return custom
            initializeCustomFrom(context)
            return custom
        }

        /**
         * Sets up the default preferences.
         */
        fun with(context: Context): PreferencesManager {
            if ((default.preferences != null) && (default.editor != null)) return default
            initializeDefaultFrom(context)
            return default
        }

        private fun initializeCustomFrom(context: Context) {
            custom.preferences = context.getSharedPreferences(customName, Context.MODE_PRIVATE)
            custom.editor = custom.preferences?.edit()?.apply { apply() }
        }

        private fun initializeDefaultFrom(context: Context) {
            default.preferences = PreferenceManager.getDefaultSharedPreferences(context)
            default.editor = default.preferences?.edit()?.apply { apply() }
        }
    }

    /**
     * A missing key returns default without reading anything. Otherwise the runtime type of
     * default picks the getter: get(FCM_TOKEN, "") reads a String. A key stored as another type
     * makes the SharedPreferences getter throw ClassCastException. Other types are parsed from
     * JSON, and a parse failure gives back default.
     */
    inline operator fun <reified T> get(property: Properties, default: T): T {
        if (!exists(property.name)) return default

        return when (default) {
            is Int -> getPreferences()?.getInt(property.name, default) as T
            is Long -> getPreferences()?.getLong(property.name, default) as T
            is Float -> getPreferences()?.getFloat(property.name, default) as T
            is Boolean -> getPreferences()?.getBoolean(property.name, default) as T
            is String -> getPreferences()?.getString(property.name, default) as T
            else -> {
                val string = getPreferences()?.getString(property.name, "") ?: ""
                return Gson().from<T>(string) ?: default
            }
        }
    }

    /**
     * The runtime type of value picks the typed put, and anything else is stored as JSON. A null
     * value reaches the JSON branch and is stored as the text "null".
     */
    operator fun <T> set(property: Properties, value: T) {
        when (value) {
            is Int -> editor?.putInt(property.name, value)
            is Long -> editor?.putLong(property.name, value)
            is Float -> editor?.putFloat(property.name, value)
            is Boolean -> editor?.putBoolean(property.name, value)
            is String -> editor?.putString(property.name, value)
            else -> editor?.putString(property.name, Gson().toJson(value))
        }

        editor?.apply()
    }

    /**
     * Also false while the instance is uninitialized.
     */
    fun exists(propertyKey: String): Boolean = (preferences?.contains(propertyKey) == true)

    /**
     * Each pair is value first, then key. Every assignment already applies, and the final apply
     * commits once more.
     */
    fun apply(vararg values: Pair<Any, Properties>) {
        values.forEach { this[it.second] = it.first }
        editor?.apply()
    }

    /**
     * The block runs through the standard apply, so remove returns this manager.
     */
    fun remove(property: Properties) = apply {
        editor?.remove(property.name)
        editor?.apply()
    }

    fun clear() = apply {
        editor?.clear()
        editor?.apply()
    }

    /**
     * Public because the public inline get cannot reach the private field.
     */
    fun getPreferences(): SharedPreferences? {
        return preferences
    }

    fun getEditor(): SharedPreferences.Editor? {
        return editor
    }

}
