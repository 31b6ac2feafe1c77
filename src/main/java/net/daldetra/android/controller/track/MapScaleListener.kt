package net.daldetra.android.controller.track

import com.google.android.gms.maps.GoogleMap
import net.daldetra.apcore.ui.view.MapScaleView

class MapScaleListener(private val map: GoogleMap, private val view: MapScaleView) : GoogleMap.OnCameraMoveListener {
    override fun onCameraMove(): Unit = TODO()
}
