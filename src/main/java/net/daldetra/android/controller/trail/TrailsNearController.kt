package net.daldetra.android.controller.trail

import ic.Trail
import io.realm.Realm
import io.realm.RealmQuery
import zc.Location

object TrailsNearController {
    fun queryNear(realm: Realm, location: Location): RealmQuery<Trail>? = TODO()
}
