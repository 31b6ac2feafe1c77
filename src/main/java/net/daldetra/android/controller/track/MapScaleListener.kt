package net.daldetra.android.controller.track

import com.google.android.gms.maps.GoogleMap
import net.daldetra.apcore.ui.view.MapScaleView

/** Keeps the scale bar in step with the camera. */
class MapScaleListener(private val map: GoogleMap, private val view: MapScaleView) : GoogleMap.OnCameraMoveListener {
    override fun onCameraMove() = view.update(map.cameraZoom, map.cameraTarget?.latitude ?: 0.0)
}
