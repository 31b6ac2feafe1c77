package net.daldetra.android.controller.trail

/**
 * Interface that will receive refresh notifications
 */
interface TrailRefreshListener {
    /**
     * Called when data should be refreshed.
     */
    fun onRefresh()
}
