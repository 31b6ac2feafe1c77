package ic

/** A recorded track; distance, ascent and descent are in metres. */
class Track {
    var id: Int = 0
    var title: String? = null
    var distance: Double = 0.0
    val length: Double get() = distance
    var ascent: Double = 0.0
    var descent: Double = 0.0
    var segments: MutableList<TrackSegment>? = mutableListOf()
}

class TrackSegment {
    var points: MutableList<TrackPoint>? = mutableListOf()
}

class TrackPoint(var rawLat: Int, var rawLng: Int, var elevation: Double, var time: Long)
