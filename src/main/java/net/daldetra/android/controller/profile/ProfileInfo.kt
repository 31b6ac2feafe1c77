package net.daldetra.android.controller.profile

/** What the Facebook profile request gives, sent on to the backend login. */
class ProfileInfo(
    val email: String,
    val firstName: String,
    val lastName: String,
    val fbId: String,
    val location: String,
    val link: String,
    val accessToken: String
)
