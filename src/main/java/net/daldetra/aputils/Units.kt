/*
 * Selectors for MeasurementFormatter's unit system, quantity, label length and spacing.
 */
package net.daldetra.aputils

enum class UnitType { Imperial, Metric }

enum class MeasurementType { Distance, Elevation }

enum class LabelType { Short, Long }

enum class MeasurementFormattingOptions { LabelSpace }
