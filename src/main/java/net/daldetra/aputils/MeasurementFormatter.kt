/*
 * Turns a value in metres into display text. format takes the units from the constructor or, when
 * those are null, from the session. It converts to kilometres, miles, metres or feet and rounds
 * with a default-locale NumberFormat. Unless withLabel is false, it then appends a short or long
 * label, with a space if LabelSpace is set.
 */
package net.daldetra.aputils

import net.daldetra.apcore.UserSession
import java.text.NumberFormat

/**
 * Formats distances and elevations, given in metres, in the chosen units. A null unitType follows
 * the user's current choice at each call.
 */
class MeasurementFormatter(
    private val type: MeasurementType,
    private val unitType: UnitType?,
    private val labelType: LabelType,
    private val options: List<MeasurementFormattingOptions> = emptyList()
) {
    fun format(value: Double, withLabel: Boolean = true, minFractionDigits: Int = 0, maxFractionDigits: Int = 0): String {
        val units = unitType ?: UserSession.unitType
        val metric = units == UnitType.Metric
        val converted = when (type) {
            MeasurementType.Distance -> if (metric) value / 1000.0 else value / 1609.344
            // Feet use 3.28084 per metre, so 10 m becomes 32.8 and, with no fraction digits,
            // prints as 33.
            MeasurementType.Elevation -> if (metric) value else value * 3.28084
        }
        val number = NumberFormat.getNumberInstance().apply {
            minimumFractionDigits = minFractionDigits
            maximumFractionDigits = maxFractionDigits
        }.format(converted)
        if (!withLabel) return number
        val label = when (type) {
            MeasurementType.Distance -> if (metric) "km" else if (labelType == LabelType.Short) "mi" else "miles"
            MeasurementType.Elevation -> if (metric) "m" else if (labelType == LabelType.Short) "ft" else "feet"
        }
        val space = if (options.contains(MeasurementFormattingOptions.LabelSpace)) " " else ""
        return "$number$space$label"
    }

    /**
     * Uses the defaults: labelled and rounded to a whole number.
     */
    fun format(value: Int): String = format(value.toDouble())
}
