/*
 * Runs the onboarding sign-in screen, which offers Facebook, email, an ONX option that remote
 * config can turn off, and a way to skip. The Facebook path runs as follows: facebookLogin starts
 * the SDK login, and onActivityResult hands the result to callbackManager. The callback registered
 * in onAttach then calls requestFacebookProfile, which reads the Graph profile and queues
 * loginToServer on a single background thread. loginToServer ends back on the UI thread in
 * onLoginSuccess or onLoginError. A Facebook result only reaches that callback after onAttach has
 * created callbackManager.
 */
package net.daldetra.android.controller.onboarding

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import changehandler.DefaultChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.LoginStatusCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.powderproject.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import net.daldetra.android.APScreen
import net.daldetra.android.Utils
import net.daldetra.android.controller.LoginEvent
import net.daldetra.android.controller.base.AccountExistsDialogController
import net.daldetra.android.controller.profile.ProfileInfo
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.analytics.LoginMethod
import net.daldetra.apcore.analytics.RemoteConfigManager
import net.daldetra.aputils.api.ApiError
import net.daldetra.aputils.api.OnxCredentials
import net.daldetra.aputils.api.UserInfo
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import java.util.concurrent.Executors

class OnboardingMainController(savedInstanceState: Bundle? = null) : BaseOnboardingController(savedInstanceState) {

    private lateinit var onboardingControllerLayout: LinearLayout
    private lateinit var headTextView: TextView
    /**
     * Holds only the value-prop views the layout actually contains, so it can have fewer than five
     * entries.
     */
    private val valuePropTextViews = mutableListOf<TextView>()

    lateinit var facebookButton: Button
    lateinit var emailButton: Button
    lateinit var skipButton: Button

    /**
     * Stays null until onAttach runs, and a new manager replaces it on each attach; until then,
     * Facebook results are dropped by the safe call in onActivityResult.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * With one thread, server logins run one at a time and off the main thread, in the order they
     * are submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Both dialog choices store the ONX credentials first; the first choice then logs in to ONX by
     * email, and the second falls back to Facebook login.
     */
    private fun accountExistsHandler(onxCredentials: OnxCredentials) {
        showDialog(
            AccountExistsDialogController(
            onxCredentials.email,
            {
                BaseOnboardingController.storeOnxCredentials(onxCredentials)
                performOnxLogin(onxCredentials.email)
            }, {
                BaseOnboardingController.storeOnxCredentials(onxCredentials)
                facebookLogin()
            })
        )
    }

    fun facebookLogin() {
        launch {
            // Waits once for one second if there is no activity yet, then checks again; if the
            // activity is still missing, it shows an error instead of retrying.
            if (activity == null) {
                Logger.log("OnboardingMainC.facebookLogin activity null, delaying")
                withContext(Dispatchers.Default) {
                    delay(1000)
                }
            }
            // The local copy lets the null check smart-cast and keeps the value fixed between the
            // check and its use.
            val activity = activity
            if (activity != null) {
                setLoading(true)
                // Registers the Facebook login request code before login starts; onActivityResult
                // matches the same code to pass the data to callbackManager.
                registerForActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
                LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
            } else {
                Logger.log("OnboardingMainC.facebookLogin activity null, aborting")
                showError("System error, please try again")
            }
        }
    }

    fun requestFacebookProfile(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(
            accessToken
        ) { graphObject, graphResponse ->
            if (graphObject != null) {
                // getString throws JSONException when a key is missing, but location is wrapped so
                // that a missing field becomes "".
                val id = graphObject.getString("id")
                val firstName = graphObject.getString("first_name")
                val lastName = graphObject.getString("last_name")
                val location = try { graphObject.getJSONObject("location")?.getString("name") ?: "" } catch (e: JSONException) { "" }
                val link = graphObject.optString("link", "")
                // optString without a fallback returns "" when email is absent, so ProfileInfo
                // gets an empty email rather than null.
                val email = graphObject.optString("email")
                val token = accessToken.token
                val profileInfo = ProfileInfo(email, firstName, lastName, id, location, link, token)

                // Keeps the spinner showing through the server call, which may take longer than
                // the Graph request.
                setLoading(true)
                executor.submit {
                    loginToServer(profileInfo)
                }

            } else {
                setLoading(false)
                showError()
                Logger.log("Facebook graph request error: ${graphResponse?.error?.errorMessage}")
            }
        }

        val parameters = Bundle()
        // These field names must match the keys read in the callback above, or the profile read
        // will fail there.
        parameters.putString("fields", "id,email,first_name,last_name,link,location")
        request.parameters = parameters
        request.executeAsync()
    }

    override fun getScreen(): APScreen = APScreen.SignIn

    fun loginToServer(profileInfo: ProfileInfo) {
        try {
            // If no api is set, the !! throws, the catch below handles it, and the user sees the
            // generic login error.
            val api = SportManager.api()!!
            val userInfo = api.loginWithFacebook(profileInfo.email, profileInfo.firstName, profileInfo.lastName, profileInfo.fbId, profileInfo.location, profileInfo.link, profileInfo.accessToken)
            // The user is saved before the UI callback, so the session already exists when
            // onLoginSuccess runs; if the activity is gone by then, the save still stands but no
            // UI step runs.
            UserSession.saveUser(userInfo)
            activity?.runOnUiThread {
                onLoginSuccess(userInfo, LoginMethod.FACEBOOK)
            }
        } catch (e: Exception) {
            Logger.logError(e, "Error logging in")
            activity?.runOnUiThread {
                onLoginError(e)
            }
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun onDestroy() {
        // A login already submitted still finishes; then the thread ends.
        executor.shutdown()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An ONX result that comes back without data is ignored.
        if (requestCode == ONX_REQUEST) {
            if (data != null)
                handleOnxResult(data, ::accountExistsHandler)
        } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            // Passes the result to the Facebook SDK, which then calls onSuccess, onCancel or
            // onError on the callback registered in onAttach.
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun openEmailSignup() {
        // If the push throws IllegalStateException, it is only logged and the user stays on this
        // screen.
        try {
            router.pushController(
                RouterTransaction.with(
                    OnboardingEmailController()
                )
                    .pushChangeHandler(DefaultChangeHandler())
                    .popChangeHandler(DefaultChangeHandler())
            )
        } catch (ex: IllegalStateException) {
            Logger.logException(ex)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // When skipping is allowed, the skip button is shown; when onboarding is mandatory, skip
        // is hidden and the buttons are centred; in any other case the layout's default visibility
        // stays.
        if (shouldShowSkip()) {
            skipButton.visibility = View.VISIBLE
        } else if (isMandatory()) {
            // Center the main onboarding button
            onboardingControllerLayout.gravity = Gravity.CENTER_HORIZONTAL
            skipButton.visibility = View.GONE
        }

        val activity = activity
        if (activity != null) {
            // The listener below only records diagnostics and does not change the login state.
            LoginManager.getInstance().retrieveLoginStatus(activity, FacebookLoginStatusListener())
        }

        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                requestFacebookProfile(result.accessToken)
            }
            override fun onCancel() {
                setLoading(false)
            }
            override fun onError(error: FacebookException) {
                setLoading(false)
                showError()
                Logger.logError(error, "Error logging into facebook")
            }
        })

        // Runs the navigation check on a later pass of the message loop instead of inside onAttach
        // itself.
        Handler().postDelayed({
            checkLoginAndNavigate()
        }, 10L)
    }

    /**
     * When skipping is allowed and permissions are missing, it skips onboarding if the session
     * says so and otherwise asks for permissions. If the activity is null or the permissions are
     * already held, openWhen is reset to 0. When onboarding is mandatory and a user already
     * exists, the saved session continues.
     */
    private fun checkLoginAndNavigate() {
        if (shouldShowSkip()) {
            val activity = activity
            if (activity !=null && !Utils.hasRequiredPermissions(activity))
                if (UserSession.shouldSkipOnboarding())
                    skipOnboarding()
                else {
                    requestPermissions()
                }
            else
                UserSession.setOpenWhen(0)
        } else if (isMandatory() && UserSession.currentUser() != null) {
            continueWithSavedSession()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_onboarding_main, container, false)
        onboardingControllerLayout = view.findViewById(R.id.onboardingControllerLayout)
        headTextView = view.findViewById(R.id.headTextView)
        val valuePropIds = listOf(R.id.valueProp1TextView, R.id.valueProp2TextView, R.id.valueProp3TextView, R.id.valueProp4TextView, R.id.valueProp5TextView)
        valuePropIds.forEach {
            // findViewById with ?.let means a missing ID is simply left out.
            view.findViewById<TextView>(it)?.let { valuePropTextViews.add(it) }
        }
        val onxButton = view.findViewById<Button>(R.id.onxButton)
        // With remote config disabled, the ONX button is hidden and never gets a listener, so
        // startOnxLogin can't be reached from this screen.
        if (!RemoteConfigManager.getValue().enabled) {
            onxButton.visibility = View.GONE
        } else
            onxButton.setOnClickListener{ startOnxLogin() }

        facebookButton = view.findViewById(R.id.facebookButton)
        emailButton = view.findViewById(R.id.emailButton)
        skipButton = view.findViewById(R.id.skipButton)
        progressLayout = view.findViewById<FrameLayout>(R.id.progressLayout)

        facebookButton.setOnClickListener {
            facebookLogin()
        }
        emailButton.setOnClickListener { openEmailSignup() }
        skipButton.setOnClickListener {
            skipOnboarding()
        }
        progressLayout?.visibility = View.GONE
        // RETAIN_DETACH keeps this view across detach, so createView is not run again on each
        // reattach, whereas onAttach's setup is.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        return view
    }

    /**
     * Saves the user first, then posts LoginEvent so any subscribers react to a session that
     * already exists.
     */
    private fun onLoginSuccess(userInfo: UserInfo, loginMethod: LoginMethod) {
        saveLoggedInUser(userInfo, loginMethod)
        EventBus.getDefault().post(LoginEvent())
    }

    private fun onLoginError(error: Exception) {
        // An ApiError shows the server's own message; any other exception, including a missing
        // api, shows a fixed text.
        if (error is ApiError) {
            showError(error.errorMessage)
        } else {
            showError("Error logging in. Please try again")
        }
    }

    /**
     * Each callback records a non-fatal exception in Crashlytics as a diagnostic trail; none of
     * them logs the user in.
     */
    private class FacebookLoginStatusListener : LoginStatusCallback {
        override fun onError(e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(FacebookExpressLoginInfoException("OnboardingMainC.onAttach facebook retrieveLoginStatus error", e))
        }

        override fun onCompleted(accessToken: AccessToken) {
            val userStatus = if (UserSession.currentUser() == null) "should offer to log in" else "already logged in"
            FirebaseCrashlytics.getInstance().recordException(FacebookExpressLoginInfoException("OnboardingMainC.onAttach facebook retrieveLoginStatus completed, $userStatus"))
        }

        override fun onFailure() {
            val userStatus = if (UserSession.currentUser() != null) ", but is logged in" else ""
            FirebaseCrashlytics.getInstance().recordException(FacebookExpressLoginInfoException("OnboardingMainC.onAttach facebook retrieveLoginStatus failed, user didn't use fb for ap on this phone before$userStatus"))
        }
    }
}
