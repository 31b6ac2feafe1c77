/*
 * A photo's rating record, whose rating() returns the stored value as is.
 */
package data

class PhotoRatingRealm(var photoId: Int = 0, var value: Float = 0f, var rawStatus: String = "") {
    fun rating(): Float = value
}
