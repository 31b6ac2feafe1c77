package net.daldetra.android.controller.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.analytics.LoginMethod
import net.daldetra.aputils.api.OnxCredentials
import net.daldetra.aputils.api.UserInfo

abstract class BaseOnboardingController(args: Bundle?) : BaseController(args) {
    var progressLayout: View? = null

    fun setLoading(loading: Boolean): Unit = TODO()
    fun showError(message: String = ""): Unit = TODO()
    fun shouldShowSkip(): Boolean = TODO()
    fun isMandatory(): Boolean = TODO()
    fun skipOnboarding(): Unit = TODO()
    fun requestPermissions(): Unit = TODO()
    fun continueWithSavedSession(): Unit = TODO()
    fun saveLoggedInUser(userInfo: UserInfo, loginMethod: LoginMethod): Unit = TODO()
    fun startOnxLogin(): Unit = TODO()
    fun performOnxLogin(email: String): Unit = TODO()
    fun handleOnxResult(data: Intent, accountExists: (OnxCredentials) -> Unit): Unit = TODO()

    companion object {
        fun storeOnxCredentials(credentials: OnxCredentials): Unit = TODO()
        fun firstStartArgs(): Bundle = TODO()
        fun mandatoryArgs(): Bundle = TODO()
    }
}
