// Stand-in for the Facebook SDK (a sign-in service): login asks the activity for a result under the
// Login request code; the answer's Intent carries the access token. The last token is kept in
// the app's preferences for the login status check.
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl

class LoginResult(val accessToken: AccessToken)

interface LoginStatusCallback {
    fun onCompleted(accessToken: AccessToken)
    fun onFailure()
    fun onError(e: Exception)
}

class LoginManager private constructor() {
    private var context: Context? = null

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        context = activity.applicationContext
        activity.startActivityForResult(Intent(LOGIN_ACTION).putStringArrayListExtra(PERMISSIONS, ArrayList(permissions)),
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
    }

    /**
     * The Facebook SDK asks the installed Facebook app whether the device's user is signed in;
     * this stub only reads the token the last successful login here saved in preferences, and
     * calls onFailure when there is none.
     */
    fun retrieveLoginStatus(context: Context, callback: LoginStatusCallback) {
        val token = prefs(context).getString(TOKEN, null)
        if (token != null) callback.onCompleted(AccessToken(token)) else callback.onFailure()
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) { resultCode, data ->
            val token = data?.getStringExtra(TOKEN)
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel()
            } else if (resultCode == Activity.RESULT_OK && token != null) {
                context?.let { prefs(it).edit().putString(TOKEN, token).apply() }
                callback.onSuccess(LoginResult(AccessToken(token)))
            } else {
                callback.onError(FacebookException(data?.getStringExtra(ERROR) ?: "Login failed"))
            }
        }
    }

    companion object {
        const val LOGIN_ACTION = "com.facebook.login.LOGIN"
        const val PERMISSIONS = "permissions"
        const val TOKEN = "access_token"
        const val ERROR = "error"
        private val instance = LoginManager()

        fun getInstance(): LoginManager = instance

        private fun prefs(context: Context) = context.getSharedPreferences("com.facebook.login", Context.MODE_PRIVATE)
    }
}
