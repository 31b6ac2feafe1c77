package net.daldetra.aputils.widget.starview

import android.content.Context
import android.util.AttributeSet
import android.view.View

class StarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class RatingStyle { User, Community }

    var isEditable = true
    fun setRatingStyle(style: RatingStyle): Unit = TODO()
    fun setRating(rating: Float): Unit = TODO()
}
