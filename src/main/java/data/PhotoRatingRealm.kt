package data

class PhotoRatingRealm {
    var photoId: Int = 0
    var rawStatus: String = ""
    fun rating(): Float = TODO()
}
