/*
 * Small view helpers: iterate a ViewGroup's children, run a block while turning any Exception into
 * a printed stack trace and null, and select a Spinner entry by value.
 */
package es.jalbelor.monumai.convenience

import android.view.ViewGroup
import android.widget.Spinner

val ViewGroup.children: ViewGroupChildren
    get() = ViewGroupChildren(this)

fun <T> catchAndLog(runnable: () -> T):T? {
    return try {
        runnable()
    } catch(e: Exception) {
        e.printStackTrace()
        null
    }
}

fun Spinner.selectItem(value: String) {
    var i       = 0
    var found   = false
    val count   = this.adapter.count

    // The loop stops at the first match; with no match the selection stays as it was.
    while (count > 0 && i <  count && !found) {
        if (getItemAtPosition(i) == value) {
            setSelection(i)
            found = true
        }
        i++
    }
}
