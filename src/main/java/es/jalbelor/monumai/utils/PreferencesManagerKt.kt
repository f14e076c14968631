/*
 * Parses JSON into the reified type T with Gson, returning null whenever parsing throws.
 */
@file:JvmName("PreferencesManagerKt")

package es.jalbelor.monumai.utils

import com.google.gson.Gson

inline fun <reified T> Gson.from(json: String): T? = try {
    fromJson(json, T::class.java)
} catch(exception: Exception) {
    null
}
