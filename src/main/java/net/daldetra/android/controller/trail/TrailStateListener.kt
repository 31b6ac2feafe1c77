package net.daldetra.android.controller.trail

/**
 * Interface that will receive expanded state notifications
 */
interface TrailStateListener {
    /**
     * Receive notification of an expanded state change
     *
     * @param position [Int]: The position of the view holder
     * @param isExpanded [Boolean]: true if expanded
     */
    fun onStateChanged(position: Int, isExpanded: Boolean)
}
