/*
 * Each setter stores its value and redraws at once, so the two resources and the state may be set
 * in any order. A resource id of 0 stands for none set.
 */
package net.daldetra.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** An image button that shows one image when On and another when Off. */
class TwoStateButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageButton(context, attrs) {
    enum class State { On, Off }

    private var current = State.Off
    private var offResId = 0
    private var onResId = 0

    val state: State get() = current

    fun setOffResId(resId: Int) {
        offResId = resId
        showState()
    }

    fun setOnResId(resId: Int) {
        onResId = resId
        showState()
    }

    fun setState(state: State) {
        current = state
        showState()
    }

    private fun showState() {
        // For example, state On with onResId still 0 leaves the last image in place.
        val resId = if (current == State.On) onResId else offResId
        if (resId != 0) setImageResource(resId)
    }
}
