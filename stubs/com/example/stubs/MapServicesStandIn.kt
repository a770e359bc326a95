/*
 * Stand-in for the outside map services the app calls, which can't be reached here: the satellite
 * and street tile servers (Esri World Imagery, OpenStreetMap tiles) and Nominatim reverse
 * geocoding. It is a small HTTP server on this machine (127.0.0.1, the JDK's
 * com.sun.net.httpserver) answering
 *  - `/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}` and `/{z}/{x}/{y}.png` with a
 *    256×256 PNG of one colour made from z, x and y;
 *  - `/reverse?lat=…&lon=…` with a Nominatim-shaped JSON address made from the coordinates.
 * [start] points the app's requests for those hosts here through
 * [AppHttpClient.MAP_SERVICES_URL_PROPERTY].
 */
package com.example.stubs

import com.example.data.network.AppHttpClient
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.floor

/** The one stand-in server of the process; [start] and [stop] may be called again. */
object MapServicesStandIn : LoopbackStandIn("mapservices.port", AppHttpClient.MAP_SERVICES_URL_PROPERTY) {
    private val esriTile = Regex("/ArcGIS/rest/services/World_Imagery/MapServer/tile/(\\d+)/(\\d+)/(\\d+)")
    private val osmTile = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png")

    override fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val tile = esriTile.matchEntire(path)?.groupValues?.let { (_, z, y, x) -> listOf(z, x, y) }
            ?: osmTile.matchEntire(path)?.groupValues?.drop(1)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        when {
            tile != null -> {
                val (z, x, y) = tile.map { it.toInt() }
                send(exchange, 200, "image/png", tilePng(z, x, y))
            }
            path == "/reverse" && lat != null && lon != null ->
                send(exchange, 200, "application/json", address(lat, lon).toString().toByteArray())
            path == "/reverse" ->
                send(exchange, 400, "application/json", """{"error":"lat and lon are required"}""".toByteArray())
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** A solid tile whose colour is mixed from z, x and y, so neighbouring tiles differ. */
    private fun tilePng(z: Int, x: Int, y: Int): ByteArray {
        val rgb = ((z * 31 + x * 7919 + y * 104729) * -0x61c88647) ushr 8
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 256, 256, IntArray(256 * 256) { rgb }, 0, 256)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** An address named after the grid cells the point lies in, in the fields the app reads. */
    private fun address(lat: Double, lon: Double): JSONObject {
        fun f(format: String, vararg args: Any) = String.format(Locale.US, format, *args)
        val house = ((abs(lat) + abs(lon)) * 10_000).toLong() % 199 + 1
        val road = f("Meridian Road %.3f", lon)
        val suburb = f("Parallel %.2f", lat)
        val city = f("Grid %d-%d", floor(lat * 10).toInt(), floor(lon * 10).toInt())
        val state = f("Zone %d-%d", floor(lat).toInt(), floor(lon).toInt())
        val postcode = f("%06d", (abs(lat * 100).toLong() * 1000 + abs(lon * 100).toLong()) % 1_000_000)
        val country = (if (lat >= 0) "North" else "South") + (if (lon >= 0) "east" else "west") + " Quarter"
        return JSONObject()
            .put("lat", lat.toString())
            .put("lon", lon.toString())
            .put("display_name", "$house $road, $suburb, $city, $state, $postcode, $country")
            .put("address", JSONObject()
                .put("house_number", house.toString())
                .put("road", road)
                .put("suburb", suburb)
                .put("city", city)
                .put("state", state)
                .put("postcode", postcode)
                .put("country", country)
                .put("country_code", "zz"))
    }
}
