package net.daldetra.apcore

import ic.Trail
import ic.TrailConditions
import net.daldetra.apcore.models.TrailConditionStatus

fun trailConditions(trail: Trail): TrailConditions? = trail.conditionsStatus?.let {
    TrailConditions(TrailConditionStatus.valueOf(it), trail.conditionsDetails, trail.conditionsUpdatedAt)
}
