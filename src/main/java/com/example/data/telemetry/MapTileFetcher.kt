/*
 * Builds a 256x256 satellite thumbnail around a GPS position: it downloads a 2x2 block of zoom-17
 * map tiles, draws them onto a 512x512 canvas and crops around the point. A one-entry cache, keyed
 * by the coordinates rounded to three decimals, keeps the last result. getCachedThumbnail reads
 * that cache without waiting, prefetchThumbnail starts a background download, and
 * getFastThumbnailForCapture checks the cache and then waits briefly for a download. inFlightKey
 * stops prefetchThumbnail from launching a second download for a key that is already being
 * fetched.
 */
package com.example.data.telemetry

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Log
import com.example.data.network.AppHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resumeWithException

object MapTileFetcher {
    private const val TAG = "MapTileFetcher"
    /**
     * At zoom 17 each axis has 2^17 = 131072 tiles.
     */
    private const val ZOOM = 17

    private val client: OkHttpClient by lazy {
        AppHttpClient.withTimeouts(2_500, 2_500)
    }

    /**
     * cachedKey and cachedBitmap together form the one-entry cache; they are volatile because IO
     * threads write them and other threads read them.
     */
    @Volatile private var cachedKey: String? = null
    @Volatile private var cachedBitmap: Bitmap? = null
    @Volatile private var inFlightKey: String? = null

    /**
     * Positions that round to the same three decimals share a key, for example 48.85837, 2.29448
     * gives "48.858,2.294". Locale.US keeps the dot as the decimal separator whatever the device
     * locale is.
     */
    private fun tileCacheKey(latitude: Double, longitude: Double): String =
        String.format(Locale.US, "%.3f,%.3f", latitude, longitude)

    fun getCachedThumbnail(latitude: Double, longitude: Double): Bitmap? {
        // A position of 0,0 is treated as having no fix, and a thumbnail cached for another
        // position is not returned.
        if (latitude == 0.0 && longitude == 0.0) return null
        return cachedBitmap.takeIf { cachedKey == tileCacheKey(latitude, longitude) }
    }

    fun prefetchThumbnail(scope: CoroutineScope, latitude: Double, longitude: Double) {
        if (latitude == 0.0 && longitude == 0.0) return
        val key = tileCacheKey(latitude, longitude)
        // Nothing is launched when the key is already cached or is already being downloaded.
        if (key == cachedKey && cachedBitmap != null) return
        if (key == inFlightKey) return
        inFlightKey = key
        scope.launch(Dispatchers.IO) {
            try {
                getSatelliteThumbnail(latitude, longitude)
            } finally {
                // The field is cleared only if it still holds this key, because a later prefetch
                // for another position may have replaced it.
                if (inFlightKey == key) inFlightKey = null
            }
        }
    }

    /** Returns the position's cached thumbnail at once; otherwise waits up to [timeoutMs] for a download. */
    suspend fun getFastThumbnailForCapture(
        latitude: Double,
        longitude: Double,
        timeoutMs: Long = 120,
    ): Bitmap? {
        if (latitude == 0.0 && longitude == 0.0) return null
        getCachedThumbnail(latitude, longitude)?.let { return it }
        // On timeout the download is cancelled and null comes back, so the cache is read again in
        // case a prefetch filled it in the meantime.
        return withTimeoutOrNull(timeoutMs) {
            getSatelliteThumbnail(latitude, longitude)
        } ?: getCachedThumbnail(latitude, longitude)
    }

    /**
     * Fetches and stitches satellite map tiles around the specified GPS location.
     * Returns a 256x256 Bitmap cropped around the location, or null if no tile could be downloaded.
     */
    suspend fun getSatelliteThumbnail(latitude: Double, longitude: Double): Bitmap? = withContext(Dispatchers.IO) {
        if (latitude == 0.0 && longitude == 0.0) return@withContext null
        val key = tileCacheKey(latitude, longitude)
        if (key == cachedKey && cachedBitmap != null) return@withContext cachedBitmap

        try {
            // Coordinate conversions from lat/lng to tile X/Y coordinates at configured Zoom level
            val latRad = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
            // For longitude 0 and latitude 0, both x and y come to 0.5 × 131072 = 65536.
            val x = (longitude + 180.0) / 360.0 * (1 shl ZOOM)
            val y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 shl ZOOM)

            val tileX = Math.floor(x).toInt()
            val tileY = Math.floor(y).toInt()

            // Relative pixel positions within tile (0..255)
            val pxX = ((x - tileX) * 256.0).toInt()
            val pxY = ((y - tileY) * 256.0).toInt()

            // Build 2x2 tile coordinate grid to ensure we cover the 256x256 thumbnail
            val offsetsX = if (pxX < 128) listOf(-1, 0) else listOf(0, 1)
            val offsetsY = if (pxY < 128) listOf(-1, 0) else listOf(0, 1)

            // coroutineScope waits for all four concurrent fetches. ix and iy (0 or 1) give each
            // tile's column and row in the stitched image.
            val fetches = coroutineScope {
                offsetsX.mapIndexed { ix, dx ->
                    offsetsY.mapIndexed { iy, dy ->
                        async {
                            Triple(ix, iy, fetchTile(ZOOM, tileX + dx, tileY + dy))
                        }
                    }
                }.flatten().awaitAll()
            }

            val stitched = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565)
            val canvas = Canvas(stitched)
            var fetchedAny = false

            for ((ix, iy, tile) in fetches) {
                if (tile != null) {
                    // A tile that failed leaves its quadrant at the bitmap's initial pixels.
                    canvas.drawBitmap(tile, ix * 256f, iy * 256f, null)
                    // Only the stitched image is kept, so each tile is recycled once it has been
                    // drawn.
                    if (!tile.isRecycled) tile.recycle()
                    fetchedAny = true
                }
            }
            if (!fetchedAny) {
                stitched.recycle()
                return@withContext null
            }

            // The point is moved into stitched coordinates: pxX = 40 gives centerX 296 and cropX
            // 168, while pxX = 200 gives centerX 200 and cropX 72.
            val centerX = if (pxX < 128) pxX + 256 else pxX
            val centerY = if (pxY < 128) pxY + 256 else pxY

            // Crop exactly a 256x256 window around center X/Y
            val cropX = (centerX - 128).coerceIn(0, 256)
            val cropY = (centerY - 128).coerceIn(0, 256)
            val cropped = Bitmap.createBitmap(stitched, cropX, cropY, 256, 256)
            stitched.recycle()
            // The cache is updated only when at least one tile was drawn.
            cachedKey = key
            cachedBitmap = cropped
            cropped
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch satellite map thumbnail: ${e.message}")
            null
        }
    }

    private suspend fun fetchTile(z: Int, x: Int, y: Int): Bitmap? {
        // The servers are tried in order; the first takes z/y/x and the second takes z/x/y.
        val urls = listOf(
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x",
            "https://tile.openstreetmap.org/$z/$x/$y.png",
        )
        for (url in urls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "GPSMapCameraFieldInspector/1.0")
                    .build()

                // The call runs on OkHttp's threads and is cancelled with the coroutine, so a
                // capture's time limit does not wait for a slow download.
                val bytes = suspendCancellableCoroutine<ByteArray?> { cont ->
                    val call = client.newCall(request)
                    cont.invokeOnCancellation { call.cancel() }
                    call.enqueue(object : Callback {
                        // A network failure resumes the coroutine with an exception, which is
                        // caught below and moves on to the next URL.
                        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                        override fun onResponse(call: Call, response: Response) = cont.resumeWith(runCatching {
                            // A non-success status or a missing body yields null, and use closes
                            // the response in every case.
                            response.use { if (it.isSuccessful) it.body?.bytes() else null }
                        })
                    })
                }
                // A null or empty body falls through to the next URL.
                if (bytes != null && bytes.isNotEmpty()) {
                    val options = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                }
            } catch (e: Exception) {
                continue
            }
        }
        // This is reached only when no server returned any bytes.
        return null
    }
}
