/*
 * Iterates a ViewGroup's children by index against the live child count, and offers indexed access
 * that returns null past the end.
 */
package es.jalbelor.monumai.convenience

import android.view.View
import android.view.ViewGroup

class ViewGroupChildren(private val viewGroup: ViewGroup): Iterator<View> {
    /**
     * This index only moves forward, so iterating again needs a new instance.
     */
    private var nextIndex = 0;
    override fun hasNext():Boolean {
        return nextIndex < viewGroup.childCount
    }

    override fun next(): View {
        val view = get<View>(nextIndex)!!
        nextIndex++
        return view
    }

    val count: Int
        get() = viewGroup.childCount

    operator fun <T: View> get(index: Int):T? {
        return if (index < viewGroup.childCount) viewGroup.getChildAt(index) as T? else null
    }
}
