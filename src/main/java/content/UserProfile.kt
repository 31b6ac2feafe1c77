/*
 * Holds an optional avatar address and returns it unchanged, null when absent.
 */
package content

class UserProfile(private val avatar: String?) {
    fun avatarUrl(): String? = avatar
}
