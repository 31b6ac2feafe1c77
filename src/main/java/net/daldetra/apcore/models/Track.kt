package net.daldetra.apcore.models

/**
 * A recorded track; distance, ascent and descent are in metres. activeMillis is the recorded time
 * up to the last pause; resumedAt is the elapsedRealtime the current active stretch began at.
 */
class Track {
    var id: Int = 0
    var title: String? = null
    var distance: Double = 0.0
    val length: Double get() = distance
    var ascent: Double = 0.0
    var descent: Double = 0.0
    var status: RecordingStatus = RecordingStatus.Paused
    var activeMillis: Long = 0
    var resumedAt: Long = 0
    var segments: MutableList<TrackSegment>? = mutableListOf()
}

class TrackSegment {
    var points: MutableList<TrackPoint>? = mutableListOf()
}

class TrackPoint(var rawLat: Int, var rawLng: Int, var elevation: Double, var time: Long)
