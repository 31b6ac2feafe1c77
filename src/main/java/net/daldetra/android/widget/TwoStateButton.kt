package net.daldetra.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class TwoStateButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageButton(context, attrs) {
    enum class State { On, Off }

    fun setOffResId(resId: Int): Unit = TODO()
    fun setOnResId(resId: Int): Unit = TODO()
    fun setState(state: State): Unit = TODO()
}
