// Stand-in for Google Maps' model classes (Play services): plain values the map keeps.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Stores latitude and longitude as given and compares by identity; Google's LatLng clamps
 * latitude, wraps longitude and compares by value.
 */
class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptor(bitmap)
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
        private set
    var width = 0f
        private set
    var zIndex = 0f
        private set
    var isClickable = false
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun clickable(clickable: Boolean) = apply { this.isClickable = clickable }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun title(title: String?) = apply { this.title = title }
}

/** A drawn line; remove() takes it off the map it was added to. */
class Polyline(val options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    fun remove() = onRemove(this)
}

class Marker(val options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    fun remove() = onRemove(this)
}
