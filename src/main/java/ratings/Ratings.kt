package ratings

fun updatePhotoRating(photoId: Int, rating: Float): Throwable? = TODO()
