/*
 * init must run before picasso(); otherwise the lateinit read throws
 * UninitializedPropertyAccessException.
 */
package net.daldetra.apcore

import android.content.Context
import com.squareup.picasso.Picasso

/** The app's one Picasso. */
object ImageCache {
    private lateinit var picasso: Picasso

    fun init(context: Context) {
        picasso = Picasso.with(context)
    }

    fun picasso(): Picasso = picasso
}
