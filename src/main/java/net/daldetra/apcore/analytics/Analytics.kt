package net.daldetra.apcore.analytics

enum class LoginMethod { FACEBOOK, EMAIL, ONX }

class OnxConfig(val enabled: Boolean)

object RemoteConfigManager {
    fun getValue(): OnxConfig = TODO()
}
