// Stand-in for the app's backend server: a small HTTP+JSON server (JDK HttpServer) on 127.0.0.1
// that keeps users and photo ratings in memory. Tests and the start command run it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.daldetra.aputils.api.Api
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendServer private constructor() {

    class User(val id: Int, val email: String, var firstName: String, var lastName: String, var password: String?) {
        var fbId: String? = null
        var onx = false
        val token: String = UUID.randomUUID().toString()
    }

    val users = mutableListOf<User>()
    /** Ratings by user id, then photo id. */
    val ratings = mutableMapOf<Int, MutableMap<Int, Float>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        route("/users/facebook") { body, _ ->
            val email = body.getString("email")
            val user = users.firstOrNull { it.fbId == body.getString("fb_id") }
                ?: users.firstOrNull { email.isNotEmpty() && it.email == email }
                ?: newUser(email, body.getString("first_name"), body.getString("last_name"), null)
            user.fbId = body.getString("fb_id")
            user
        }
        route("/users/email/signup") { body, _ ->
            val email = body.getString("email")
            if (users.any { it.email == email }) throw Refusal(409, "An account with this email already exists")
            newUser(email, "", "", body.getString("password"))
        }
        route("/users/email/login") { body, _ ->
            users.firstOrNull { it.email == body.getString("email") && it.password == body.getString("password") }
                ?: throw Refusal(401, "Incorrect email or password")
        }
        route("/users/onx") { body, _ ->
            val email = body.getString("email")
            val existing = users.firstOrNull { it.email == email }
            if (existing != null && !existing.onx && !body.optBoolean("link")) {
                throw Refusal(409, "An account with this email already exists")
            }
            (existing ?: newUser(email, "", "", null)).also { it.onx = true }
        }
        server.createContext("/photos/") { exchange ->
            respond(exchange) { body, user ->
                val photoId = exchange.requestURI.path.split("/")[2].toInt()
                val rating = body.getDouble("rating").toFloat()
                val own = ratings.getOrPut(user!!.id) { mutableMapOf() }
                if (rating > 0f) own[photoId] = rating else own.remove(photoId)
                JSONObject().put("photo_id", photoId).put("rating", rating.toDouble())
            }
        }
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun newUser(email: String, first: String, last: String, password: String?) =
        User(users.size + 1, email, first, last, password).also { users.add(it) }

    private fun route(path: String, handler: (JSONObject, User?) -> User) {
        server.createContext(path) { exchange ->
            respond(exchange) { body, caller ->
                val user = handler(body, caller)
                JSONObject().put("id", user.id).put("email", user.email).put("first_name", user.firstName)
                    .put("last_name", user.lastName).put("token", user.token)
            }
        }
    }

    private fun respond(exchange: HttpExchange, handler: (JSONObject, User?) -> JSONObject) {
        val (code, json) = try {
            synchronized(this) {
                val body = JSONObject(exchange.requestBody.bufferedReader().readText().ifEmpty { "{}" })
                val caller = exchange.requestHeaders.getFirst("Authorization")?.let { t -> users.firstOrNull { it.token == t } }
                if (exchange.requestURI.path.startsWith("/photos/") && caller == null) throw Refusal(401, "Please sign in")
                200 to handler(body, caller)
            }
        } catch (e: Refusal) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request")
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        /** Starts a server on a free port and points the app's api.url setting at it. */
        fun start(): BackendServer = BackendServer().also {
            it.server.start()
            System.setProperty(Api.URL_SETTING, it.url)
        }
    }
}
