package net.daldetra.apcore

import ic.Trail
import ic.TrailConditions

fun trailConditions(trail: Trail): TrailConditions? = TODO()
