package net.daldetra.apcore.analytics

import logging.Logger

object TrackAnalytics {
    private fun log(event: String) = Logger.log("Record: $event")

    fun logStarted() = log("started")
    fun logStopped() = log("stopped")
    fun logTipDismissed() = log("tip dismissed")
    fun logDefaultNameFilled() = log("default name filled")
    fun logSaveTapped() = log("save tapped")
    fun logDeleteTapped() = log("delete tapped")
}
