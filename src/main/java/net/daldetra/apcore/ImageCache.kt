package net.daldetra.apcore

import com.squareup.picasso.Picasso

object ImageCache {
    fun picasso(): Picasso = TODO()
}
