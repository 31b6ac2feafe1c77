package net.daldetra.apcore

import zc.Location

object RideModeManager {
    fun stopRide(): Unit = TODO()
    fun deleteTrack(): Unit = TODO()
    fun resetNameInput(): Unit = TODO()
    fun finishTrack(name: String): Location? = TODO()
}
