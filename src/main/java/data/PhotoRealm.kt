/*
 * Holds one photo's caption, rating totals, uploader, raw coordinates and image path, and builds
 * the image address by resolving that path against the sport's site.
 */
package data

import content.UserProfile
import net.daldetra.aputils.Sport
import java.net.URL

class PhotoRealm(
    var id: Int = 0,
    var caption: String = "",
    var ratingCount: Int = 0,
    var rating: Float = 0f,
    var uploader: UserProfile? = null,
    var rawLatitude: Int = 0,
    var rawLongitude: Int = 0,
    var imagePath: String = ""
) {
    /** The image address, taken relative to the sport's site. */
    fun imageUrl(sport: Sport): String = URL(URL(sport.siteUrl()), imagePath).toString()

    /**
     * Returns the stored rating field as is; nothing is recomputed from ratingCount.
     */
    fun averageRating(): Float = rating
}
