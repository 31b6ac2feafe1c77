/*
 * Builds conditions from a trail's stored fields, or null when it has no status.
 */
package net.daldetra.apcore

import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailConditions
import net.daldetra.apcore.models.TrailConditionStatus

fun trailConditions(trail: Trail): TrailConditions? = trail.conditionsStatus?.let {
    // valueOf throws IllegalArgumentException for a status name that matches no constant.
    TrailConditions(TrailConditionStatus.valueOf(it), trail.conditionsDetails, trail.conditionsUpdatedAt)
}
