/*
 * Converts dp to pixels as a Float using the given context's density, without rounding.
 */
package net.daldetra.android

import android.content.Context

object ViewUtils {
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
