package net.daldetra.apcore.models

import android.content.Context

enum class TrailConditionStatus(val title: String, val icon: Int) {
    Unknown("Unknown", 0);

    fun getColor(context: Context): Int = TODO()
}
