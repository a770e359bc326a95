/*
 * Sends a field photo with its sensor telemetry to the Gemini generateContent REST API and turns
 * the reply into an InspectionResult. analyzeInspectionPhoto first resolves a key through
 * getApiKey, and with no key returns a telemetry-only fallback result without any network call.
 * Otherwise it downsizes the bitmap and encodes it as JPEG then Base64, builds one JSON request
 * holding the text prompt and the inline image, and posts it to each model name in turn until one
 * succeeds. A successful body goes through parseGeminiResponse, which uses cleanJsonString to
 * strip code fences and fills defaults for missing fields.
 */
package com.example.data.ai

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.example.BuildConfig
import com.example.data.model.InspectionResult
import com.example.data.model.SensorTelemetry
import com.example.data.network.AppHttpClient
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GeminiVisionService(private val context: Context) {

    private val tag = "GeminiVisionService"
    /**
     * Lazy, so the client is built on the first network call only and is then reused for every
     * model attempt and every later photo.
     */
    private val client: OkHttpClient by lazy { AppHttpClient.withTimeouts(30000L, 60000L, 60000L) }
    /**
     * setApiKey and getApiKey share the "gemini_api_key" entry in this private preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("inspector_prefs", Context.MODE_PRIVATE)

    /**
     * An empty return is the signal for analyzeInspectionPhoto to skip the network and use
     * generateOfflineFallback.
     */
    fun getApiKey(): String {
        // Retrieve custom user key first
        val customKey = prefs.getString("gemini_api_key", "") ?: ""
        if (customKey.isNotBlank()) {
            return customKey.trim()
        }
        // Fall back to the build-time key unless it is still the placeholder
        val defaultKey = BuildConfig.GEMINI_API_KEY
        if (defaultKey.isNotBlank() && defaultKey != "MY_GEMINI_API_KEY") {
            return defaultKey.trim()
        }
        return ""
    }

    /**
     * A blank key stored here makes getApiKey move on to the build-time key. apply updates the
     * in-memory preferences at once, so the next getApiKey sees the new value.
     */
    fun setApiKey(key: String) {
        prefs.edit().putString("gemini_api_key", key.trim()).apply()
    }

    /**
     * Runs on Dispatchers.IO because execute blocks. The outcome is a success with either parsed
     * or fallback data, or a failure once a key exists and every model attempt fails, or encoding
     * or request building throws.
     */
    suspend fun analyzeInspectionPhoto(
        bitmap: Bitmap,
        telemetry: SensorTelemetry
    ): Result<InspectionResult> = withContext(Dispatchers.IO) {
        val apiKey = getApiKey()
        if (apiKey.isBlank()) {
            // Return a local fallback if no key is set
            return@withContext Result.success(generateOfflineFallback(telemetry))
        }

        try {
            // Encoded once, outside the model loop, so each attempt sends the same image bytes.
            val base64Image = encodeBitmapToBase64(bitmap)
            // trimIndent removes the shared leading indentation. The key names requested here must
            // match the ones parseGeminiResponse reads.
            val prompt = """
                You are an expert field inspection and compliance auditor.
                Analyze this captured field site photograph with the following real-time telemetry:
                - Coordinates: ${telemetry.formattedCoordinates} (${telemetry.formattedDms})
                - Altitude: ${telemetry.formattedAltitude}
                - Heading: ${telemetry.bearingDegrees}° (${telemetry.cardinalDirection})
                - Location Address: ${telemetry.fullAddress}
                - Timestamp: ${telemetry.formattedDateTimeUtc}

                Examine site conditions, materials, infrastructure, equipment, surface integrity, and safety compliance.
                Return ONLY a JSON object with this exact structure:
                {
                  "site_category": "string (e.g. Commercial Construction, Civil Infrastructure, Utility Installation, Electrical, Environmental, Residential)",
                  "scene_description": "string (concise 20-word summary of the observed scene and field condition)",
                  "detected_items": ["item1", "item2", "item3", "item4"],
                  "safety_or_defect_notes": "string (notable safety hazards, structural defects, code compliance observations, or 'No immediate safety hazards detected')",
                  "verification_status": "Verified" or "Needs Review"
                }
            """.trimIndent()

            // The resulting shape is contents[0].parts = [text part, inline_data part].
            val bodyJson = JSONObject()
            val contentsArray = JSONArray()
            val contentObj = JSONObject()
            val partsArray = JSONArray()

            // Part 1: Text prompt
            val textPart = JSONObject()
            textPart.put("text", prompt)
            partsArray.put(textPart)

            // Part 2: Inline image base64
            val imagePart = JSONObject()
            val inlineData = JSONObject()
            inlineData.put("mime_type", "image/jpeg")
            inlineData.put("data", base64Image)
            imagePart.put("inline_data", inlineData)
            partsArray.put(imagePart)

            contentObj.put("parts", partsArray)
            contentsArray.put(contentObj)
            bodyJson.put("contents", contentsArray)

            // Generation Config
            val genConfig = JSONObject()
            // response_mime_type asks for bare JSON, but cleanJsonString still removes fences in
            // case the text arrives wrapped.
            genConfig.put("temperature", 0.2)
            genConfig.put("response_mime_type", "application/json")
            bodyJson.put("generationConfig", genConfig)

            // Call Gemini REST endpoint - try multiple models/versions upon failure
            val modelVersions = listOf(
                "gemini-2.5-flash",
                "gemini-1.5-flash"
            )
            var lastError: Exception? = null

            // Models are tried in list order. Any exception inside an attempt, whether a non-2xx
            // status, an IO error or a parse error, is caught below and moves on to the next
            // model. Only a parsed success returns early.
            for (modelName in modelVersions) {
                try {
                    val endpoint = "https://generativelanguage.googleapis.com/v1beta/models/$modelName:generateContent?key=$apiKey"
                    val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url(endpoint)
                        .post(requestBody)
                        .build()

                    // use closes the response on both the early return and the throw.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // The body can be read only once, so it is read here for the log and
                            // the exception message before the response is closed.
                            val errBody = response.body?.string() ?: ""
                            // Log the model only; the endpoint URL carries the API key
                            Log.w(tag, "Gemini call to $modelName returned ${response.code}: $errBody")
                            throw Exception("Gemini API error ${response.code}: $errBody")
                        }

                        val responseText = response.body?.string() ?: ""
                        // A malformed reply throws here inside the inner try, so it also leads to
                        // the next model rather than an immediate failure.
                        val result = parseGeminiResponse(responseText)
                        return@withContext Result.success(result)
                    }
                } catch (e: Exception) {
                    // Only the most recent error is kept. Earlier non-HTTP errors are not logged.
                    lastError = e
                }
            }

            // This path and the outer catch both return the failure, so callers can tell that no
            // analysis was made.
            Log.w(tag, "Gemini API failed with error: ${lastError?.message}.")
            // lastError is null only if the model list produced no attempt.
            return@withContext Result.failure(lastError ?: Exception("Gemini API failed"))

        } catch (e: Exception) {
            // Reached mainly by exceptions from encoding the image or building the JSON body.
            Log.e(tag, "Failed to analyze photo: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Expects candidates[0].content.parts[0].text to hold the audit JSON. A missing or empty
     * candidates or parts array throws, and JSONObject throws on text that is not valid JSON.
     */
    private fun parseGeminiResponse(jsonString: String): InspectionResult {
        val root = JSONObject(jsonString)
        val candidates = root.optJSONArray("candidates")
        if (candidates != null && candidates.length() > 0) {
            val content = candidates.getJSONObject(0).optJSONObject("content")
            val parts = content?.optJSONArray("parts")
            if (parts != null && parts.length() > 0) {
                // A missing text field gives "", which makes the JSONObject constructor below
                // throw.
                val rawText = parts.getJSONObject(0).optString("text", "")
                val cleanedJsonStr = cleanJsonString(rawText)
                val auditObj = JSONObject(cleanedJsonStr)

                // The defaults apply when a key is absent from the audit object.
                val category = auditObj.optString("site_category", "Field Infrastructure")
                val description = auditObj.optString("scene_description", "Verified on-site capture with logged spatial coordinates.")
                val safetyNotes = auditObj.optString("safety_or_defect_notes", "No immediate hazards observed.")
                var verificationStatus = auditObj.optString("verification_status", "Verified")

                val itemsList = mutableListOf<String>()
                val itemsArray = auditObj.optJSONArray("detected_items")
                if (itemsArray != null) {
                    for (i in 0 until itemsArray.length()) {
                        // optString converts non-string entries to text and gives "" for entries
                        // that cannot be read.
                        itemsList.add(itemsArray.optString(i))
                    }
                }
                // An absent or empty list is replaced with three generic labels, so the result
                // never has an empty item list.
                if (itemsList.isEmpty()) {
                    itemsList.addAll(listOf("Surface Area", "Perimeter", "Structural Elements"))
                }

                // Collapses the model's wording to exactly two values. For example, "needs review"
                // or "Review required" become "Needs Review", while anything else, including
                // "Unverified", becomes "Verified".
                if (verificationStatus.contains("Review", ignoreCase = true)) {
                    verificationStatus = "Needs Review"
                } else {
                    verificationStatus = "Verified"
                }

                // The timestamp records when the reply was parsed, not when the photo was taken.
                return InspectionResult(
                    siteCategory = category,
                    sceneDescription = description,
                    detectedItems = itemsList,
                    safetyOrDefectNotes = safetyNotes,
                    verificationStatus = verificationStatus,
                    timestamp = System.currentTimeMillis()
                )
            }
        }
        throw Exception("Invalid Gemini response format")
    }

    /**
     * Example: "```json\n{...}\n```" loses its first 7 characters, then its last 3, and trims to
     * "{...}". A bare "```" prefix loses 3 characters instead.
     */
    private fun cleanJsonString(raw: String): String {
        var str = raw.trim()
        if (str.startsWith("```json")) {
            str = str.substring(7)
        } else if (str.startsWith("```")) {
            str = str.substring(3)
        }
        if (str.endsWith("```")) {
            str = str.substring(0, str.length - 3)
        }
        return str.trim()
    }

    /**
     * Scales the longer side to 1280 while keeping the aspect ratio. A 4000x3000 image has ratio
     * 1.333 and becomes 1280x960. A 3000x4000 image has ratio 0.75 and becomes 960x1280. A
     * 2000x2000 image takes the else branches and becomes 1280x1280.
     */
    private fun encodeBitmapToBase64(bitmap: Bitmap): String {
        // Downscale large bitmaps before encoding
        val MAX_DIM = 1280
        val width = bitmap.width
        val height = bitmap.height
        val scaledBitmap = if (width > MAX_DIM || height > MAX_DIM) {
            val ratio = width.toFloat() / height
            val newW = if (width > height) MAX_DIM else (MAX_DIM * ratio).toInt()
            val newH = if (width > height) (MAX_DIM / ratio).toInt() else MAX_DIM
            Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        } else {
            bitmap
        }

        val outputStream = ByteArrayOutputStream()
        try {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
        } finally {
            // Only a scaled copy is recycled, never the caller's bitmap. This matters because
            // createScaledBitmap can return the source itself when the size is unchanged.
            if (scaledBitmap != bitmap && !scaledBitmap.isRecycled) {
                scaledBitmap.recycle()
            }
        }
        val bytes = outputStream.toByteArray()
        // NO_WRAP keeps the output on one line so it embeds directly in the JSON string field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Builds a result from telemetry alone. It detects no items and is always marked "Needs
     * Review".
     */
    private fun generateOfflineFallback(
        telemetry: SensorTelemetry,
        errorNotice: String? = null
    ): InspectionResult {
        // With a null or blank errorNotice, the second message is used.
        val statusNotice = if (errorNotice != null && errorNotice.isNotBlank()) {
            "Field capture recorded with calibrated sensor telemetry (Local Telemetry Engine active)."
        } else {
            "Field capture recorded with verified spatial sensor telemetry."
        }

        return InspectionResult(
            siteCategory = "Field Operations",
            sceneDescription = "Field visual log captured at ${telemetry.fullAddress} facing ${telemetry.cardinalDirection} (${telemetry.bearingDegrees.toInt()}°).",
            // Nothing was analysed, so no item is detected and the capture needs review.
            detectedItems = emptyList(),
            safetyOrDefectNotes = statusNotice,
            verificationStatus = "Needs Review",
            timestamp = System.currentTimeMillis()
        )
    }
}
