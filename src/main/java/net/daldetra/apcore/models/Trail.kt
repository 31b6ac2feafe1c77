package net.daldetra.apcore.models

/**
 * A trail; length and ascent are in metres, rawLat and rawLng raw coordinates. difficulty is a
 * TrailIconHelper type; conditionsStatus names a TrailConditionStatus, null when none was reported.
 */
class Trail {
    var id: Int = 0
    var title: String? = null
    var length: Double = 0.0
    var ascent: Double = 0.0
    var isFeatured: Boolean = false
    var rawLat: Int = 0
    var rawLng: Int = 0
    var difficulty: Int = 0
    var conditionsStatus: String? = null
    var conditionsDetails: String? = null
    var conditionsUpdatedAt: Long = 0
    var overview: String? = null
    var familyNotes: String? = null
    var needToKnow: String? = null
    var trailRunNotes: String? = null
    var description: String? = null
    var floraAndFauna: String? = null
    var history: String? = null
}
