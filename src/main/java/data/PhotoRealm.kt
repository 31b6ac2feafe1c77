package data

import content.UserProfile
import net.daldetra.aputils.Sport

class PhotoRealm {
    var id: Int = 0
    fun imageUrl(sport: Sport): String = TODO()
    fun averageRating(): Float = TODO()
}
