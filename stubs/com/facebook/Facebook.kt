// Stand-in for the Facebook SDK (a sign-in service): no network; the profile request answers from
// the profile a run registered for that token.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.internal.CallbackManagerImpl
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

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
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

class FacebookRequestError(val errorMessage: String?)

class GraphResponse(val error: FacebookRequestError?)

class GraphRequest private constructor(private val accessToken: AccessToken, private val callback: GraphJSONObjectCallback) {
    var parameters: Bundle = Bundle()

    /** Answers on the main looper with the registered profile's requested fields. */
    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val profile = profiles[accessToken.token]
            if (profile == null) {
                callback.onCompleted(null, GraphResponse(FacebookRequestError("Invalid OAuth access token")))
            } else {
                val fields = parameters.getString("fields")?.split(",")?.toTypedArray()
                callback.onCompleted(if (fields != null) JSONObject(profile, fields) else profile, GraphResponse(null))
            }
        }
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        private val profiles = ConcurrentHashMap<String, JSONObject>()

        /** The Facebook profile behind an access token. */
        fun registerProfile(token: String, profile: JSONObject) {
            profiles[token] = profile
        }

        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback): GraphRequest = GraphRequest(accessToken, callback)
    }
}
