/*
 * Stand-in for Google's Gemini `generateContent` endpoint, which the AI audit calls and which
 * can't be reached here (nor can a vision model be rebuilt). It is a small HTTP server on this
 * machine (127.0.0.1, the JDK's com.sun.net.httpserver) answering
 * `POST /v1beta/models/{model}:generateContent?key=…` in the shape the app reads
 * (`candidates[0].content.parts[0].text` holding the audit's JSON object), computed from the
 * request: the size, mean brightness and colours of the photo in `inline_data`, and the address
 * and heading lines of the prompt. A photo too dark to judge is "Needs Review". A request without
 * a key gets an error status. [start] points the app's requests for the Gemini host here through
 * [AppHttpClient.GEMINI_URL_PROPERTY].
 */
package com.example.stubs

import com.example.data.network.AppHttpClient
import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO

/** The one stand-in server of the process; [start] and [stop] may be called again. */
object GeminiStandIn : LoopbackStandIn("gemini.port", AppHttpClient.GEMINI_URL_PROPERTY) {
    private val endpoint = Regex("/v1beta/models/[^/:]+:generateContent")

    /** Below this mean brightness (0..1) a photo is too dark to judge. */
    private const val TOO_DARK = 0.15

    override fun answer(exchange: HttpExchange) {
        val key = exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.substringAfter('=')
        when {
            exchange.requestMethod != "POST" || !endpoint.matches(exchange.requestURI.path) ->
                send(exchange, 404, error(404, "NOT_FOUND", "No such method"))
            key.isNullOrBlank() ->
                send(exchange, 403, error(403, "PERMISSION_DENIED", "An API key is required"))
            else -> {
                val parts = runCatching {
                    JSONObject(exchange.requestBody.readBytes().decodeToString())
                        .getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                }.getOrNull()
                val objects = (0 until (parts?.length() ?: 0)).map { parts!!.getJSONObject(it) }
                val prompt = objects.firstNotNullOfOrNull { it.optString("text").takeIf(String::isNotEmpty) }.orEmpty()
                val image = objects.firstNotNullOfOrNull { it.optJSONObject("inline_data")?.optString("data") }
                    ?.let { runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(it))) }.getOrNull() }
                if (image == null) send(exchange, 400, error(400, "INVALID_ARGUMENT", "The request holds no readable image"))
                else send(exchange, 200, reply(audit(image, prompt)))
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(code: Int, status: String, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("status", status).put("message", message))

    /** The model's answer: one candidate whose one text part is the audit JSON. */
    private fun reply(audit: JSONObject) = JSONObject().put("candidates", JSONArray().put(
        JSONObject().put("content", JSONObject().put("role", "model")
            .put("parts", JSONArray().put(JSONObject().put("text", audit.toString()))))
    ))

    /** The audit of [image]: its colours by share, its brightness, and where it was taken from [prompt]. */
    private fun audit(image: java.awt.image.BufferedImage, prompt: String): JSONObject {
        val w = image.width
        val h = image.height
        val shares = HashMap<String, Int>()
        var luma = 0.0
        val hsb = FloatArray(3)
        for (y in 0 until h) for (x in 0 until w) {
            val rgb = image.getRGB(x, y)
            val r = rgb shr 16 and 255
            val g = rgb shr 8 and 255
            val b = rgb and 255
            luma += (0.299 * r + 0.587 * g + 0.114 * b) / 255
            Color.RGBtoHSB(r, g, b, hsb)
            shares.merge(colourName(hsb[0] * 360, hsb[1], hsb[2]), 1, Int::plus)
        }
        val brightness = luma / (w * h)
        val colours = shares.entries.sortedByDescending { it.value }.map { it.key to it.value * 100 / (w * h) }
        val (dominant, share) = colours.first()
        fun line(label: String) = prompt.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("- $label:") }?.substringAfter(':')?.trim().orEmpty()
        val heading = line("Heading")
        val address = line("Location Address")
        val percent = (brightness * 100).toInt()
        val dark = brightness < TOO_DARK
        return JSONObject()
            .put("site_category", if (dark) "Unclassified (low light)" else categoryOf(dominant))
            .put("scene_description", "Mostly $dominant scene ($share%), mean brightness $percent%, ${w}×$h px, " +
                "facing $heading at $address.")
            .put("detected_items", JSONArray(colours.take(3).map { (name, p) ->
                name.replaceFirstChar { it.titlecase(Locale.US) } + " area ($p%)"
            } + "Frame ${w}×$h px"))
            .put("safety_or_defect_notes",
                if (dark) "Too dark to judge (mean brightness $percent%): retake the photo with more light."
                else "No immediate safety hazards detected")
            .put("verification_status", if (dark) "Needs Review" else "Verified")
    }

    /** A colour's everyday name from its hue (degrees), saturation and brightness. */
    private fun colourName(hue: Float, saturation: Float, value: Float) = when {
        value < 0.2f -> "black"
        saturation < 0.2f -> if (value > 0.8f) "white" else "grey"
        hue < 15f || hue >= 345f -> "red"
        hue < 45f -> "orange"
        hue < 70f -> "yellow"
        hue < 170f -> "green"
        hue < 200f -> "cyan"
        hue < 260f -> "blue"
        else -> "purple"
    }

    /** The kind of site a colour most often dominates: vegetation, water and sky, concrete, safety paint, brick. */
    private fun categoryOf(colour: String) = when (colour) {
        "green" -> "Environmental"
        "blue", "cyan" -> "Civil Infrastructure"
        "yellow", "orange" -> "Utility Installation"
        "red", "purple" -> "Residential"
        else -> "Commercial Construction"
    }
}
