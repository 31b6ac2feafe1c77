package net.daldetra.apcore

import io.realm.Realm

/**
 * The recording store holds the track being recorded; the main store holds saved tracks, trails,
 * photos, ratings and check-ins.
 */
object RealmProvider {
    fun getRealm(sportManager: SportManager): Realm = Realm.getInstance("recording")

    fun open(sportManager: SportManager): Realm = Realm.getInstance("main")

    fun getTrailsRealm(sportManager: SportManager): Realm = open(sportManager)
}
