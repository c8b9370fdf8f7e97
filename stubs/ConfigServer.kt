// Stand-in for the config server: a JDK HttpServer on 127.0.0.1 that answers the config request
// with the file "<id>.json" of the folder it is given, and 404 when there is none.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ConfigServer(private val folder: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/config"

    init {
        server.createContext("/config") { exchange ->
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val file = File(folder, request["id"].asString + ".json")
            val body = if (file.exists()) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
