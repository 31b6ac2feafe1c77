// Stand-in for the Facebook SDK (a sign-in service).
package com.facebook.login

import android.app.Activity
import android.content.Context
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

interface LoginStatusCallback {
    fun onCompleted(accessToken: AccessToken)
    fun onFailure()
    fun onError(e: Exception)
}

class LoginManager {
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>): Unit = TODO()

    fun retrieveLoginStatus(context: Context, callback: LoginStatusCallback): Unit = TODO()

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>): Unit = TODO()

    companion object {
        fun getInstance(): LoginManager = TODO()
    }
}
