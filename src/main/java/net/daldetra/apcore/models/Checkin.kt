package net.daldetra.apcore.models

/** A user's check-in at a trail, kept in the main store; date is in milliseconds. */
class Checkin(var userId: Int = 0, var trailName: String = "", var date: Long = 0)
