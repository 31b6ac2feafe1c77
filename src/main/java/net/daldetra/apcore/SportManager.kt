package net.daldetra.apcore

import io.realm.Realm
import net.daldetra.aputils.Sport
import net.daldetra.aputils.api.Api

/** Holds the sport the app is set to and the backend client. */
object SportManager {
    private var sport: Sport? = null

    fun getInstance(): SportManager? = this

    fun currentSport(): Sport? = sport

    fun getSport(): Sport = sport!!

    fun setCurrentSport(sport: Sport) {
        this.sport = sport
    }

    /** The backend client, reaching the server named by the api.url setting. */
    fun api(): Api? = Api.forSettings()
}

fun SportManager.openRealm(): Realm = RealmProvider.open(this)
