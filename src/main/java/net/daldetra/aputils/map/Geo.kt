package net.daldetra.aputils.map

/** A point in raw coordinates: x is the longitude, y the latitude, both in millionths of a degree. */
class Location(val x: Int, val y: Int)

interface Bounds {
    fun getMinX(): Int
    fun getMaxX(): Int
    fun getMinY(): Int
    fun getMaxY(): Int
}

object CoordinateConverter {
    private const val SCALE = 1_000_000.0

    fun toLatitude(raw: Int): Double = raw / SCALE

    fun toLongitude(raw: Int): Double = raw / SCALE

    fun toRaw(degrees: Double): Int = Math.round(degrees * SCALE).toInt()
}
