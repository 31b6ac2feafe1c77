/*
 * Reads an e-mail and password, then signs up or signs in on the IO dispatcher through the backend
 * client, depending on which button was tapped. On success it stores the user, returns this
 * controller's router to its root, calls saveLoggedInUser and posts LoginEvent; on failure it logs
 * the exception and passes its message to showError. setLoading(true) runs before the request, and
 * createView must have bound both fields before a button can call signIn.
 */
package net.daldetra.android.controller.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.powderproject.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import net.daldetra.android.APScreen
import net.daldetra.android.controller.LoginEvent
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.analytics.LoginMethod
import net.daldetra.aputils.api.ApiError

/** Sign up or sign in with e-mail and password; on success the sign-in pages close. */
class OnboardingEmailController(args: Bundle? = null) : BaseOnboardingController(args) {
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText

    override fun getScreen(): APScreen = APScreen.EmailSignIn

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_onboarding_email, container, false)
        emailEditText = view.findViewById(R.id.emailEditText)
        passwordEditText = view.findViewById(R.id.passwordEditText)
        progressLayout = view.findViewById(R.id.progressLayout)
        view.findViewById<View>(R.id.signUpButton).setOnClickListener { signIn(true) }
        view.findViewById<View>(R.id.signInButton).setOnClickListener { signIn(false) }
        return view
    }

    private fun signIn(signUp: Boolean) {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        setLoading(true)
        launch {
            try {
                // The coroutine resumes on the main thread, since the controller's scope uses
                // Dispatchers.Main, so the steps after this block may touch the router and views.
                val user = withContext(Dispatchers.IO) {
                    // If no client is available, !! throws NullPointerException; the catch below
                    // takes it, and since it is not an ApiError, showError gets an empty message.
                    val api = SportManager.api()!!
                    if (signUp) api.signUpWithEmail(email, password) else api.loginWithEmail(email, password)
                }
                // saveUser posts UserLoginEvent before the pages close.
                UserSession.saveUser(user)
                router.popToRoot()
                saveLoggedInUser(user, LoginMethod.EMAIL)
                postEvent(LoginEvent())
            } catch (e: Exception) {
                Logger.logError(e, "Email sign-in failed")
                showError((e as? ApiError)?.errorMessage.orEmpty())
            }
        }
    }
}
