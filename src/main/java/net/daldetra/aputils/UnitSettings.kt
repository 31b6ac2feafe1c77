/*
 * Supplies short-labelled, space-separated distance and elevation formatters that read the
 * session's units at each format call, plus a medium date format.
 */
package net.daldetra.aputils

import java.text.DateFormat

/** Formatters that follow the units chosen in Settings. */
object UnitSettings {
    fun distanceFormatter() = MeasurementFormatter(MeasurementType.Distance, null, LabelType.Short, listOf(MeasurementFormattingOptions.LabelSpace))

    fun elevationFormatter() = MeasurementFormatter(MeasurementType.Elevation, null, LabelType.Short, listOf(MeasurementFormattingOptions.LabelSpace))

    fun dateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
}
