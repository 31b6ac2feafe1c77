/*
 * Callback for a chosen list of photo ids and an index.
 */
package net.daldetra.android.controller.photo

interface PhotoSelectionListener {
    fun onPhotosSelected(photoIds: List<Int>, index: Int)
}
