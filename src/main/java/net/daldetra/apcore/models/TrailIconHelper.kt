package net.daldetra.apcore.models

import com.powderproject.android.R

/** Difficulty types are indexes: 0 easy, 1 intermediate, 2 difficult. */
object TrailIconHelper {
    private val icons = intArrayOf(R.drawable.difficulty_easy, R.drawable.difficulty_intermediate, R.drawable.difficulty_difficult)
    private val symbols = intArrayOf(R.drawable.symbol_easy, R.drawable.symbol_intermediate, R.drawable.symbol_difficult)

    fun getDifficultyType(trail: Trail): Int = trail.difficulty
    fun getDifficultyIcon(type: Int): Int = icons[type]
    fun getSymbol(type: Int): Int = symbols[type]
}
