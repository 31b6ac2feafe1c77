package net.daldetra.apcore.models

import ic.Trail

object TrailIconHelper {
    fun getDifficultyType(trail: Trail): Int = TODO()
    fun getDifficultyIcon(type: Int): Int = TODO()
    fun getSymbol(type: Int): Int = TODO()
}
