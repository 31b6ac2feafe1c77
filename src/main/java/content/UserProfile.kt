package content

interface UserProfile {
    fun avatarUrl(): String?
}
