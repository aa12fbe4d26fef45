/*
 * Stand-in for the update server, which cannot be had here. It serves the two routes that the kit
 * calls from a releases folder: manifest.json lists the releases, and their files lie beside it.
 * Every answer is computed from that folder when the request comes.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@Serializable
private class Manifest(val releases: List<Release>)

@Serializable
private class Release(
    val softwareCode: String,
    val version: String,
    val isRequired: Boolean,
    val releaseNote: String,
    val description: String,
    val releaseDate: String,
    val platform: String,
    val fileName: String,
)

/** Listens on loopback at [port] (0 takes a free one) until [stop]. */
class UpdateServerStub(private val releasesDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/api/versions/get-stable/") { exchange -> answer(exchange, ::getStable) }
        server.createContext("/api/versions/download/") { exchange -> answer(exchange, ::download) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, route: (HttpExchange) -> Unit) {
        try {
            route(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun releases(): List<Release> =
        Json.decodeFromString<Manifest>(File(releasesDir, "manifest.json").readText()).releases

    private fun getStable(exchange: HttpExchange) {
        val softwareCode = exchange.requestURI.path.removePrefix("/api/versions/get-stable/").substringBefore('/')
        val body = buildJsonObject {
            putJsonArray("data") {
                releases().filter { it.softwareCode == softwareCode }.forEach { release ->
                    val file = File(releasesDir, release.fileName)
                    add(buildJsonObject {
                        put("id", "${release.softwareCode}-${release.version}")
                        put("version", release.version)
                        put("releaseDate", release.releaseDate)
                        put("softwareName", release.softwareCode)
                        put("platform", release.platform)
                        put("fileId", release.fileName)
                        put("filePath", "/api/versions/download/${release.fileName}")
                        put("fileSize", if (file.isFile) file.length() else 0L)
                        put("isDownloadable", file.isFile)
                        put("releaseNote", release.releaseNote)
                        put("description", release.description)
                        put("isRequired", release.isRequired)
                    })
                }
            }
        }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun download(exchange: HttpExchange) {
        val fileId = exchange.requestURI.path.removePrefix("/api/versions/download/")
        // Only files that the manifest names are served, so no other file in or above the folder is.
        val file = releases().firstOrNull { it.fileName == fileId }?.let { File(releasesDir, it.fileName) }
        if (file == null || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }
}

/** Arguments: port (default 8080) and releases folder (default stubs/releases). */
fun main(args: Array<String>) {
    val releasesDir = File(args.getOrNull(1) ?: "stubs/releases")
    val stub = UpdateServerStub(releasesDir, args.getOrNull(0)?.toInt() ?: 8080)
    println("Update server stand-in on http://localhost:${stub.port}, serving ${releasesDir.absolutePath}")
    Thread.currentThread().join()
}
