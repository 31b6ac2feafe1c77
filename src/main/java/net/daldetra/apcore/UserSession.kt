/*
 * Keeps the signed-in user as JSON, along with the user's settings, in the "session" preferences.
 * init must run before any other call, because prefs is lateinit. Saving or removing the user
 * posts UserLoginEvent or UserLogoutEvent right after the write.
 */
package net.daldetra.apcore

import android.content.Context
import android.content.SharedPreferences
import common.UserLoginEvent
import common.UserLogoutEvent
import net.daldetra.aputils.UnitType
import net.daldetra.aputils.api.UserInfo
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/** The signed-in user and the user's choices, kept in shared preferences. */
object UserSession {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    /**
     * Parsed afresh on each call; returns null when no user is stored.
     */
    fun currentUser(): UserInfo? = prefs.getString("user", null)?.let { UserInfo.fromJson(JSONObject(it)) }

    fun account(): UserInfo? = currentUser()

    fun saveUser(user: UserInfo) {
        // apply updates memory at once and disk later, so a subscriber's currentUser already sees
        // the new user.
        prefs.edit().putString("user", user.toJson().toString()).apply()
        EventBus.getDefault().post(UserLoginEvent())
    }

    fun removeUser() {
        prefs.edit().remove("user").apply()
        // Subscribers that read currentUser after this see null.
        EventBus.getDefault().post(UserLogoutEvent())
    }

    /** True once the user has skipped the sign-in page. */
    fun shouldSkipOnboarding(): Boolean = prefs.getBoolean("skippedOnboarding", false)

    fun setSkippedOnboarding() {
        prefs.edit().putBoolean("skippedOnboarding", true).apply()
    }

    fun setOpenWhen(openWhen: Int) {
        prefs.edit().putInt("openWhen", openWhen).apply()
    }

    /**
     * Reads true when the flag was never written.
     */
    var recordTipShown: Boolean
        get() = prefs.getBoolean("recordTipShown", true)
        set(value) = prefs.edit().putBoolean("recordTipShown", value).apply()

    fun shouldShowRecordTip(): Boolean = recordTipShown

    /**
     * Defaults to Imperial; valueOf throws if the stored name is not a UnitType.
     */
    var unitType: UnitType
        get() = UnitType.valueOf(prefs.getString("unitType", UnitType.Imperial.name)!!)
        set(value) = prefs.edit().putString("unitType", value.name).apply()
}
