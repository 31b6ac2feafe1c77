// Stand-in for Google Maps (Play services host and renderer): MapView is a plain view, and
// GoogleMap keeps what the code gives it (lines, markers, camera, map type) so a run can read it.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

/** Where the camera goes: a target, with a zoom, or bounds to fit with padding. */
class CameraUpdate(val target: LatLng?, val zoom: Float?, val bounds: LatLngBounds?, val padding: Int)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null, null, 0)
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom, null, 0)
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(null, null, bounds, padding)
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isCompassEnabled = true
}

class GoogleMap {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    val polylines = mutableListOf<Polyline>()
    val markers = mutableListOf<Marker>()
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var mapType = MAP_TYPE_NORMAL
    val maxZoomLevel = 21f
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 2f
        private set
    private var cameraMoveListener: OnCameraMoveListener? = null

    fun addPolyline(options: PolylineOptions) = Polyline(options) { polylines.remove(it) }.also { polylines.add(it) }

    fun addMarker(options: MarkerOptions): Marker? = Marker(options) { markers.remove(it) }.also { markers.add(it) }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    /**
     * Bounds only recenter the camera on their midpoint and keep the old zoom, unlike Google Maps,
     * which also picks a zoom that fits them; the move listener is called once, synchronously.
     */
    fun moveCamera(update: CameraUpdate) {
        val bounds = update.bounds
        cameraTarget = if (bounds != null) {
            LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2, (bounds.southwest.longitude + bounds.northeast.longitude) / 2)
        } else update.target
        update.zoom?.let { cameraZoom = it }
        cameraMoveListener?.onCameraMove()
    }

    /**
     * Moves at once with no animation, unlike Google Maps.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = GoogleMap()
    private var created = false
    private val pending = mutableListOf<OnMapReadyCallback>()

    fun onCreate(savedInstanceState: Bundle?) {
        created = true
        pending.forEach { it.onMapReady(map) }
        pending.clear()
    }

    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}

    /** Answers at once once the view is created, else when onCreate runs. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (created) callback.onMapReady(map) else pending.add(callback)
    }
}
