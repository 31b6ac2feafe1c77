package net.daldetra.android.controller

import net.daldetra.android.controller.base.BaseController
import zc.Location

class NearbyTrailsController : BaseController() {
    companion object {
        fun create(location: Location): NearbyTrailsController = TODO()
    }
}
