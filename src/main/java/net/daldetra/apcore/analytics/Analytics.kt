package net.daldetra.apcore.analytics

enum class LoginMethod { FACEBOOK, EMAIL, ONX }

class OnxConfig(val enabled: Boolean)

object RemoteConfigManager {
    /** The ONX sign-in flag: the setting remoteconfig.onx, off unless "true". */
    fun getValue(): OnxConfig = OnxConfig(System.getProperty("remoteconfig.onx") == "true")
}
