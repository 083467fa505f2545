/*
 * Stand-in for the Google My Maps KML export (GET /maps/d/kml?mid=ID), which can't be reached
 * here. It zips the folder ID of mapsDir (doc.kml and images/) into a KMZ and sends it; a mid with
 * no folder gets 404. It listens on a free loopback port; url is the prefix for `mymap.url`.
 */
package jp.valberen.kmlsekaicamera.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MyMapsServer(private val mapsDir: File = File("stubs/maps")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/maps/d/kml?mid="

    init {
        server.createContext("/maps/d/kml") { exchange ->
            val mid = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("mid=") }?.substring(4).orEmpty()
            val dir = File(mapsDir, mid)
            if (mid.isEmpty() || !dir.isDirectory) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val bytes = ByteArrayOutputStream()
                ZipOutputStream(bytes).use { zip ->
                    dir.walkTopDown().filter { it.isFile }.forEach {
                        zip.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                        zip.write(it.readBytes())
                        zip.closeEntry()
                    }
                }
                exchange.sendResponseHeaders(200, bytes.size().toLong())
                exchange.responseBody.write(bytes.toByteArray())
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
