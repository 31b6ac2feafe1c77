package fc

object TrackAnalytics {
    fun logStarted(): Unit = TODO()
    fun logStopped(): Unit = TODO()
    fun logTipDismissed(): Unit = TODO()
    fun logDefaultNameFilled(): Unit = TODO()
    fun logSaveTapped(): Unit = TODO()
    fun logDeleteTapped(): Unit = TODO()
}
