package net.daldetra.apcore.models

import android.content.Context
import androidx.core.content.ContextCompat
import com.powderproject.android.R

enum class TrailConditionStatus(val title: String, val icon: Int, private val color: Int) {
    AllClear("All Clear", R.drawable.condition_all_clear, R.color.condition_all_clear),
    MinorIssues("Minor Issues", R.drawable.condition_minor, R.color.condition_minor),
    Closed("Closed", R.drawable.condition_closed, R.color.condition_closed),
    Unknown("Unknown", R.drawable.condition_unknown, R.color.condition_unknown);

    fun getColor(context: Context): Int = ContextCompat.getColor(context, color)
}
