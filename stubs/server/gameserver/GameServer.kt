// Stand-in for the game's server (not the real one; see README): a plain HTTP server on this
// machine's loopback that answers the app's login.php, register.php, save_progress.php and
// load_progress.php with the JSON its request and response classes define, keeps users and their
// levels in memory, and serves versiones/versionInfo.json from a file under its root folder.
package gameserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class GameServer(private val root: File, port: Int = 0) {
    private class User(val id: Int, val username: String, val password: String)

    private val users = mutableMapOf<String, User>()
    private val levels = mutableMapOf<Int, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/login.php") { post(it, ::login) }
        server.createContext("/register.php") { post(it, ::register) }
        server.createContext("/save_progress.php") { post(it, ::saveProgress) }
        server.createContext("/load_progress.php") { post(it, ::loadProgress) }
        server.createContext("/versiones/versionInfo.json") { exchange ->
            val file = File(root, "versiones/versionInfo.json")
            if (file.isFile) send(exchange, 200, file.readText()) else send(exchange, 404, refusal("No encontrado."))
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun login(request: JsonObject): JsonObject {
        val user = users[request.text("email")]
            ?: return refusal("Usuario no encontrado.")
        if (user.password != request.text("password")) return refusal("Contraseña incorrecta.")
        return reply(true, "Bienvenido, ${user.username}.").apply {
            addProperty("user_id", user.id)
            addProperty("token", UUID.randomUUID().toString())
        }
    }

    private fun register(request: JsonObject): JsonObject {
        val email = request.text("email")
        if (email in users) return refusal("El correo ya está registrado.")
        users[email] = User(users.size + 1, request.text("username"), request.text("password"))
        return reply(true, "Usuario registrado.")
    }

    private fun saveProgress(request: JsonObject): JsonObject {
        val userId = request.get("user_id").asInt
        if (users.values.none { it.id == userId }) return refusal("Usuario no encontrado.")
        levels[userId] = request.get("level").asInt
        return reply(true, "Progreso guardado.")
    }

    private fun loadProgress(request: JsonObject): JsonObject {
        val level = levels[request.get("user_id").asInt] ?: return refusal("No hay progreso guardado.")
        return reply(true, "Progreso cargado.").apply { addProperty("level", level) }
    }

    private fun post(exchange: HttpExchange, handler: (JsonObject) -> JsonObject) {
        val answer = try {
            require(exchange.requestMethod == "POST")
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            synchronized(users) { handler(request) }
        } catch (e: Exception) {
            return send(exchange, 400, refusal("Solicitud no válida."))
        }
        send(exchange, 200, answer)
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.text(name: String): String = get(name).asString

    private fun reply(success: Boolean, message: String) = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", message)
    }

    private fun refusal(message: String) = reply(false, message)
}

