package net.daldetra.android.controller.trail

class TrailDetailController {
    /** What a sign-in was asked for. */
    enum class PendingAction { SaveTrack, PhotoRating }
}
