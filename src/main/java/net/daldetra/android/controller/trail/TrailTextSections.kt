/*
 * Collects a trail's non-null text fields into titled sections, in a fixed order that depends on
 * the sport SportManager currently reports.
 */
package net.daldetra.android.controller.trail

import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.SportManager
import net.daldetra.aputils.Sport

/**
 * Returns a list of text sections for the specified trail.
 *
 * @param trail The trail to return text sections
 */
fun buildTextSections(trail: Trail): List<TextSection> {
    // Each block adds a section only when its field is non-null, so missing fields leave no empty
    // entry, and a trail with every field null yields an empty list.
    val sections = mutableListOf<TextSection>()

    trail.overview
            ?.let{ TextSection("Overview", it)}
            ?.run { sections.add(this) }

    trail.familyNotes
            ?.let{ TextSection("Family Notes", it) }
            ?.run { sections.add(this) }

    trail.needToKnow
            ?.let { TextSection("Need To Know", it) }
            ?.run { sections.add(this) }

    // Trail run notes come right after Need To Know for Run, later for Hike, and not at all for
    // other sports; each getInstance()!! throws a NullPointerException if SportManager has no
    // instance.
    if (trail.trailRunNotes != null && SportManager.getInstance()!!.getSport() == Sport.Run) {
        trail.trailRunNotes
                ?.let { TextSection("Trail Run Notes", it) }
                ?.run { sections.add(this) }
    }

    if (trail.description != null) {
        // Featured trails take the activity label of the current sport, and all others take its
        // trail label.
        val title = when {
            // The title is built before the null-safe chain below, which then adds the description
            // under that title.
            trail.isFeatured -> "${SportManager.getInstance()!!.getSport().getActivityLabel()} Description & Highlights"
            else -> "${SportManager.getInstance()!!.getSport().getTrailLabel()} Description & Highlights"
        }
        trail.description
                ?.let { TextSection(title, it) }
                ?.run { sections.add(this) }
    }

    // Flora & Fauna and History are included only for Hike and Run.
    if (SportManager.getInstance()!!.getSport() == Sport.Hike || SportManager.getInstance()!!.getSport() == Sport.Run) {
        // The Hike check keeps Run from adding its notes a second time, since Run already added
        // them above.
        if (trail.trailRunNotes != null && SportManager.getInstance()!!.getSport() == Sport.Hike) {
            trail.trailRunNotes
                    ?.let { TextSection("Trail Run Notes", it) }
                    ?.run { sections.add(this) }
        }

        trail.floraAndFauna
                ?.let { TextSection("Flora & Fauna", it) }
                ?.run { sections.add(this) }

        trail.history
                ?.let { TextSection("History", it) }
                ?.run { sections.add(this) }
    }

    // The list order is the order of the blocks above.
    return sections
}
