// Stand-in for the Facebook SDK (a sign-in service).
package com.facebook

import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class AccessToken(val token: String)

open class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = TODO()
    }
}

class FacebookRequestError(val errorMessage: String?)

class GraphResponse(val error: FacebookRequestError?)

class GraphRequest {
    var parameters: Bundle = Bundle()

    fun executeAsync(): Unit = TODO()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback): GraphRequest = TODO()
    }
}
