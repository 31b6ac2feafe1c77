/*
 * A blocking JSON client for the backend. Each public call builds a JSON body and sends it through
 * post. The sign-in calls turn the reply into a UserInfo, and ratePhoto ignores it. post turns any
 * status of 400 or more into an ApiError that carries the server's error field. forSettings builds
 * a client only when the api.url system property is set.
 */
package net.daldetra.aputils.api

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** A refusal from the server, carrying its own message. */
class ApiError(val errorMessage: String, val code: Int) : Exception(errorMessage)

class OnxCredentials(val email: String, val token: String)

class UserInfo(val id: Int, val email: String, val firstName: String, val lastName: String, val token: String) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("email", email)
        .put("first_name", firstName).put("last_name", lastName).put("token", token)

    companion object {
        // first_name and last_name may be absent and then become empty strings; a missing id,
        // email or token makes fromJson throw JSONException.
        fun fromJson(json: JSONObject) = UserInfo(json.getInt("id"), json.getString("email"),
            json.optString("first_name"), json.optString("last_name"), json.getString("token"))
    }
}

/** The backend client: JSON over HTTP, blocking, so it is called off the main thread. */
class Api(private val baseUrl: String) {

    fun loginWithFacebook(email: String, firstName: String, lastName: String, fbId: String, location: String, link: String, accessToken: String): UserInfo =
        user(post("/users/facebook", JSONObject().put("email", email).put("first_name", firstName)
            .put("last_name", lastName).put("fb_id", fbId).put("location", location).put("link", link)
            .put("access_token", accessToken)))

    fun signUpWithEmail(email: String, password: String): UserInfo =
        user(post("/users/email/signup", JSONObject().put("email", email).put("password", password)))

    fun loginWithEmail(email: String, password: String): UserInfo =
        user(post("/users/email/login", JSONObject().put("email", email).put("password", password)))

    /** link joins the ONX sign-in to an account that already has this e-mail. */
    fun loginWithOnx(credentials: OnxCredentials, link: Boolean): UserInfo =
        user(post("/users/onx", JSONObject().put("email", credentials.email).put("token", credentials.token).put("link", link)))

    fun ratePhoto(token: String, photoId: Int, rating: Float) {
        post("/photos/$photoId/rating", JSONObject().put("rating", rating.toDouble()), token)
    }

    private fun user(json: JSONObject) = UserInfo.fromJson(json)

    /**
     * A token, when given, is sent unchanged as the Authorization header; the sign-in calls pass
     * none.
     */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            token?.let { connection.setRequestProperty("Authorization", it) }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Error replies are read from errorStream, so a refused request still yields its JSON
            // body; a body that is not JSON makes JSONObject throw JSONException rather than
            // ApiError.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val json = JSONObject(stream.bufferedReader().use { it.readText() })
            // Without an error field the message falls back to the status, e.g. 500 gives "Server
            // error 500".
            if (code >= 400) throw ApiError(json.optString("error", "Server error $code"), code)
            return json
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** The setting that names the server, e.g. http://127.0.0.1:8080. */
        const val URL_SETTING = "api.url"

        /**
         * Returns null when the property is unset, so callers must handle having no server.
         */
        fun forSettings(): Api? = System.getProperty(URL_SETTING)?.let { Api(it) }
    }
}
