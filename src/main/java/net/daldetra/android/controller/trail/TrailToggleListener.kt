package net.daldetra.android.controller.trail

/**
 * Interface that will receive toggle notifications
 */
interface TrailToggleListener {
    /**
     * Receive notification of any toggle events
     *
     * @param isActive True if active
     */
    fun onToggled(isActive: Boolean)
}
