/*
 * Shared sign-in logic for the onboarding pages. Args built by firstStartArgs or mandatoryArgs set
 * a page's kind, which shouldShowSkip and isMandatory read back. In the ONX flow, startOnxLogin
 * starts an external activity and its result data goes to handleOnxResult, which signs in without
 * linking. A 409 there hands the credentials to accountExists, and performOnxLogin can then retry
 * with linking, using the token last passed to storeOnxCredentials. onxLogin makes the API call on
 * the IO dispatcher inside the controller's scope, saves the user and announces LoggedInEvent.
 */
package net.daldetra.android.controller.onboarding

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.powderproject.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.analytics.LoginMethod
import net.daldetra.aputils.api.ApiError
import net.daldetra.aputils.api.OnxCredentials
import net.daldetra.aputils.api.UserInfo
import util.BundleBuilder

/**
 * Sign-in pages. Args decide the kind: first start (Skip shown), mandatory (an action needs a user),
 * or none (the Account tab's Profile page).
 */
abstract class BaseOnboardingController(args: Bundle?) : BaseController(args) {
    /**
     * While this is null, setLoading does nothing.
     */
    var progressLayout: View? = null

    fun setLoading(loading: Boolean) {
        progressLayout?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** An empty message shows the generic one. */
    fun showError(message: String = "") {
        setLoading(false)
        // Without an activity the progress still hides, but no toast is shown.
        val activity = activity ?: return
        Toast.makeText(activity, message.ifEmpty { activity.getString(R.string.signin_error) }, Toast.LENGTH_LONG).show()
    }

    fun shouldShowSkip(): Boolean = args.getBoolean(SHOW_SKIP)

    fun isMandatory(): Boolean = args.getBoolean(MANDATORY)

    fun skipOnboarding() {
        UserSession.setSkippedOnboarding()
        router.popController(this)
    }

    fun requestPermissions() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST)
    }

    /** A granted permission goes on as when it was there already; the page stays for the sign-in. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked, since a single permission is asked for; a denial or
        // another request code is ignored.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            UserSession.setOpenWhen(0)
        }
    }

    /** A page that the sign-in screen closed before this ran has nothing to announce. */
    fun continueWithSavedSession() {
        if (isAttached) postEvent(LoggedInEvent())
    }

    /** The caller has saved the user; the progress hides and the first-start page leaves. */
    fun saveLoggedInUser(userInfo: UserInfo, loginMethod: LoginMethod) {
        Logger.log("Signed in ${userInfo.email} with $loginMethod")
        setLoading(false)
        postEvent(LoggedInEvent())
        // First-start pages pop themselves. A mandatory page stays, and LoginController's
        // LoggedInEvent handler closes it.
        if (shouldShowSkip()) router.popController(this)
    }

    fun startOnxLogin() {
        startActivityForResult(Intent(ONX_LOGIN), ONX_REQUEST)
    }

    fun performOnxLogin(email: String) {
        // Retries with link true, using an empty token if none was stored. An ApiError shows its
        // own message; any other error shows the generic one.
        onxLogin(OnxCredentials(email, onxCredentials?.token.orEmpty()), true) { showError((it as? ApiError)?.errorMessage.orEmpty()) }
    }

    fun handleOnxResult(data: Intent, accountExists: (OnxCredentials) -> Unit) {
        // Without an e-mail in the result nothing happens, not even a loading change; a missing
        // token becomes an empty string.
        val credentials = OnxCredentials(data.getStringExtra(ONX_EMAIL) ?: return, data.getStringExtra(ONX_TOKEN).orEmpty())
        onxLogin(credentials, false) {
            // A 409 means the account already exists: the progress hides and the caller decides
            // what to offer, instead of an error toast.
            if (it is ApiError && it.code == 409) {
                setLoading(false)
                accountExists(credentials)
            } else {
                showError((it as? ApiError)?.errorMessage.orEmpty())
            }
        }
    }

    private fun onxLogin(credentials: OnxCredentials, link: Boolean, onError: (Exception) -> Unit) {
        setLoading(true)
        // Runs in the controller's scope on the main thread, so the job is cancelled when the
        // controller is destroyed.
        launch {
            try {
                // Only the network call moves to IO; saving the user and posting the event resume
                // on main. A null api() throws here and lands in the catch like any other failure.
                val user = withContext(Dispatchers.IO) { SportManager.api()!!.loginWithOnx(credentials, link) }
                UserSession.saveUser(user)
                saveLoggedInUser(user, LoginMethod.ONX)
            } catch (e: Exception) {
                Logger.logError(e, "ONX login failed")
                onError(e)
            }
        }
    }

    companion object {
        const val ONX_REQUEST = 79
        const val ONX_LOGIN = "net.daldetra.android.ONX_LOGIN"
        const val ONX_EMAIL = "email"
        const val ONX_TOKEN = "token"
        private const val SHOW_SKIP = "showSkip"
        private const val MANDATORY = "mandatory"
        private const val PERMISSIONS_REQUEST = 1
        /**
         * Shared by all instances and kept only in memory, so it is lost when the process ends.
         */
        private var onxCredentials: OnxCredentials? = null

        fun storeOnxCredentials(credentials: OnxCredentials) {
            onxCredentials = credentials
        }

        /**
         * Neither helper sets the other flag, so a page is first-start or mandatory, never both. A
         * bundle with no flags reads both as false.
         */
        fun firstStartArgs(): Bundle = BundleBuilder(Bundle()).putBoolean(SHOW_SKIP, true).build()

        fun mandatoryArgs(): Bundle = BundleBuilder(Bundle()).putBoolean(MANDATORY, true).build()
    }
}
