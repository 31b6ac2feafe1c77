/*
 * Builds a square box centred on a location that reaches dist units each way on both axes, e.g. x
 * 100 and dist 20 give minX 80 and maxX 120; the getters return these fixed values.
 */
package net.daldetra.android.controller.trail

import net.daldetra.aputils.map.Bounds
import net.daldetra.aputils.map.Location

class TrailMapBounds(location: Location, dist: Int) : Bounds {

    private val minX: Int = location.x - dist
    private val maxX: Int = location.x + dist
    private val minY: Int = location.y - dist
    private val maxY: Int = location.y + dist

    override fun getMinX(): Int {
        return minX
    }

    override fun getMaxX(): Int {
        return maxX
    }

    override fun getMinY(): Int {
        return minY
    }

    override fun getMaxY(): Int {
        return maxY
    }

}
