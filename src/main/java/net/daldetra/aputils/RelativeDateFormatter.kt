package net.daldetra.aputils

import android.text.format.DateUtils

/** A time in milliseconds as the time passed since, e.g. "3 days ago". */
class RelativeDateFormatter {
    fun format(time: Long): String =
        DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
