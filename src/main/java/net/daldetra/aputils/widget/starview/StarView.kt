/*
 * Draws a row of five star shapes and, when editable, sets the rating from where the user taps and
 * reports it. Changes to the rating or style invalidate the view. onDraw then fills the stars up
 * to the rounded rating in the style's colour and the rest in the empty colour.
 */
package net.daldetra.aputils.widget.starview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.powderproject.android.R
import kotlin.math.cos
import kotlin.math.sin

/** Five stars, as many filled as the rating, in the colour of its style; editable ones take a tap. */
class StarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class RatingStyle(val colorRes: Int) { User(R.color.star_user), Community(R.color.star_community) }

    var isEditable = true
    var onRatingTapped: ((Float) -> Unit)? = null
    private var rating = 0f
    private var style = RatingStyle.Community
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setRatingStyle(style: RatingStyle) {
        this.style = style
        invalidate()
    }

    fun getRatingStyle(): RatingStyle = style

    fun setRating(rating: Float) {
        this.rating = rating
        invalidate()
    }

    fun getRating(): Float = rating

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each star takes 24 dp, so the wanted size is five squares wide and one high, e.g. 120 by
        // 24 px at density 1.
        val size = (24 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size * 5, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / 5f
        val radius = minOf(step, height.toFloat()) / 2
        for (i in 0 until 5) {
            path.reset()
            for (p in 0 until 10) {
                val r = if (p % 2 == 0) radius else radius * 0.4f
                // Ten points alternate between the outer radius and 0.4 of it, 36 degrees apart,
                // starting straight up at p = 0.
                val angle = Math.PI * (p / 5.0 - 0.5)
                val x = step * (i + 0.5f) + r * cos(angle).toFloat()
                val y = height / 2f + r * sin(angle).toFloat()
                if (p == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            // Math.round rounds halves up, so 3.5 fills four stars and 3.4 fills three.
            paint.color = ContextCompat.getColor(context, if (i < Math.round(rating)) style.colorRes else R.color.star_empty)
            canvas.drawPath(path, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEditable) return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            // The tap's x picks the star. On a 100 px wide view, x = 65 gives 65 / 100 * 5 = 3.25,
            // which truncates to 3, plus 1 gives 4. coerceIn keeps edge taps within 1 to 5.
            setRating((event.x / width * 5).toInt().plus(1).coerceIn(1, 5).toFloat())
            onRatingTapped?.invoke(rating)
        }
        return true
    }
}
