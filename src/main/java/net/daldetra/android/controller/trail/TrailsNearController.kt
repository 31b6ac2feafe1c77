/*
 * Builds a Realm query for trails whose raw start coordinates fall inside a box around a location.
 */
package net.daldetra.android.controller.trail

import net.daldetra.apcore.models.Trail
import io.realm.Realm
import io.realm.RealmQuery
import net.daldetra.aputils.map.Location

object TrailsNearController {
    /** 0.1 degree in raw coordinates. */
    const val NEAR_DIST = 100_000

    /** Trails whose start lies inside TrailMapBounds(location, NEAR_DIST). */
    fun queryNear(realm: Realm, location: Location): RealmQuery<Trail>? {
        // x bounds are compared with rawLng and y bounds with rawLat.
        val bounds = TrailMapBounds(location, NEAR_DIST)
        return realm.where(Trail::class.java)
            .between("rawLng", bounds.getMinX(), bounds.getMaxX())
            .between("rawLat", bounds.getMinY(), bounds.getMaxY())
    }
}
