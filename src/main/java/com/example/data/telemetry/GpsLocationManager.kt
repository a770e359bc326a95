package com.example.data.telemetry

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.example.data.model.SensorTelemetry
import com.example.data.network.AppHttpClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume

// ── GPS Telemetry Provider & Reverse Geocoder ─────────────────────────────

class GpsLocationManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private val tag = "GpsLocationManager"

    /**
     * This is null when the Play services client cannot be created; every fused call is then
     * skipped and tracking uses the platform LocationManager.
     */
    private val fusedClient: FusedLocationProviderClient? by lazy {
        try {
            LocationServices.getFusedLocationProviderClient(context)
        } catch (e: Exception) {
            Log.w(tag, "FusedLocationProviderClient unavailable: ${e.message}")
            null
        }
    }

    private val systemLocationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    private val httpClient: OkHttpClient by lazy { AppHttpClient.withTimeouts(5000L, 5000L) }

    /**
     * The default telemetry has no coordinates until the first fix arrives.
     */
    private val _telemetryFlow = MutableStateFlow(SensorTelemetry())
    val telemetryFlow: StateFlow<SensorTelemetry> = _telemetryFlow.asStateFlow()

    private var locationCallback: LocationCallback? = null
    private var systemListener: LocationListener? = null

    private var lastGeocodeLat: Double = 0.0
    private var lastGeocodeLon: Double = 0.0
    private var geocodeJob: Job? = null
    /** The locale tag we last geocoded with, so we know when to re-geocode for the language. */
    private var lastGeocodeLocaleTag: String = ""

    /**
     * Set the locale used for ALL reverse-geocoding sources (Android Geocoder + Nominatim).
     * Changing the locale (language) causes an immediate re-geocode of the last known
     * coordinates so the address updates without moving the device.
     */
    @Volatile
    private var geocodeLocale: Locale = Locale.US
    fun setGeocodeLocale(locale: Locale) {
        val newTag = locale.toLanguageTag()
        // Locales are compared by language tag, so an equal tag does nothing.
        if (this.geocodeLocale.toLanguageTag() == newTag) return
        this.geocodeLocale = locale
        // If we already have a fix, re-geocode in the new language immediately.
        val cur = _telemetryFlow.value
        if (cur.hasCoordinates) {
            // This direct call does not update the lastGeocode fields. Blanking the tag makes the
            // next fix geocode again and record the new tag.
            lastGeocodeLocaleTag = "" // force re-geocode for the language change
            performReverseGeocoding(cur.latitude, cur.longitude)
        }
    }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        if (isTracking) return
        try {
            // High-frequency updates: 0.5m or 1-second granularity
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L) // 1 sec interval
                .setMinUpdateIntervalMillis(500L)
                .setMinUpdateDistanceMeters(0.5f)
                .build()

            // A second start before the first request succeeds reuses the callback, so its request
            // replaces the first and stopTracking removes it.
            locationCallback = locationCallback ?: object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Only the newest location of a batched result is used.
                    locationResult.lastLocation?.let { handleNewLocation(it) }
                }
            }

            fusedClient?.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )?.addOnSuccessListener {
                // isTracking becomes true only after the fused request succeeds. A failure, or no
                // fused client at all, switches to the platform LocationManager instead.
                isTracking = true
            }?.addOnFailureListener {
                // Fallback to system location manager if fused client is locked or missing backend
                fallbackToSystemLocationManager()
            } ?: fallbackToSystemLocationManager()

            // Also query last location for immediate display
            fusedClient?.lastLocation?.addOnSuccessListener { loc ->
                if (loc != null) handleNewLocation(loc)
            }
        } catch (se: SecurityException) {
            // No fallback happens here, and isTracking stays false, so startTracking can be called
            // again once permission is granted.
            Log.w(tag, "Location permission not granted yet: ${se.message}")
        } catch (e: Exception) {
            Log.e(tag, "Failed to start fused location tracking: ${e.message}")
            fallbackToSystemLocationManager()
        }
    }

    private fun fallbackToSystemLocationManager() {
        val manager = systemLocationManager ?: return
        try {
            systemListener = systemListener ?: object : LocationListener {
                override fun onLocationChanged(loc: Location) = handleNewLocation(loc)
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    0.5f,
                    systemListener!!,
                    Looper.getMainLooper()
                )
                // Both GPS and network providers are registered when enabled, and both feed the
                // same listener. If neither is enabled, tracking stays off.
                isTracking = true
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000L,
                    0.5f,
                    systemListener!!,
                    Looper.getMainLooper()
                )
                isTracking = true
            }
        } catch (e: Exception) {
            Log.w(tag, "System location listener error: ${e.message}")
        }
    }

    fun stopTracking() {
        // Both the fused and the system listeners are removed, whichever one was started.
        isTracking = false
        locationCallback?.let { cb ->
            fusedClient?.removeLocationUpdates(cb)
        }
        systemListener?.let { listener ->
            systemLocationManager?.removeUpdates(listener)
        }
    }

    // Bearing direction streams from compass sensors
    fun updateBearing(degrees: Float, cardinal: String) {
        val current = _telemetryFlow.value
        // Only update if bearing changed significantly (2-degree threshold) to save state updates
        if (Math.abs(degrees - current.bearingDegrees) < 2f && cardinal == current.cardinalDirection) return
        // update() copies the latest value, so an address written meanwhile from the IO thread stays.
        _telemetryFlow.update { it.copy(
            bearingDegrees = degrees,
            cardinalDirection = cardinal
        ) }
    }

    // ── Internal Handlers ──────────────────────────────────────────────────

    private var isTracking = false

    private fun handleNewLocation(loc: Location) {
        val lat = loc.latitude
        val lon = loc.longitude
        // A fix without altitude keeps the last known altitude, while a missing accuracy becomes
        // 0.
        val alt = if (loc.hasAltitude()) loc.altitude else _telemetryFlow.value.altitudeMeters
        val accuracy = if (loc.hasAccuracy()) loc.accuracy else 0f
        // A time of 0 or less is treated as unset and replaced by the wall clock.
        val currentMillis = if (loc.time > 0) loc.time else System.currentTimeMillis()

        _telemetryFlow.update { prev -> prev.copy(
            latitude = lat,
            longitude = lon,
            altitudeMeters = alt,
            accuracyMeters = accuracy,
            timestampMillis = currentMillis,
            isGpsLocked = true
        ) }

        // Real-time rapid reverse geocoding (throttle checks)
        val dist = FloatArray(1)
        // The distance is measured from the point of the last lookup, not the last fix. Moving 30
        // m from it does nothing, and 60 m triggers a new lookup. Before any lookup the stored
        // point is 0,0, so the zero check forces the first one.
        Location.distanceBetween(lat, lon, lastGeocodeLat, lastGeocodeLon, dist)
        val currentLocaleTag = geocodeLocale.toLanguageTag()
        // Re-geocode if we moved >50m OR the user switched language (locale changed).
        if (lastGeocodeLat == 0.0 || dist[0] > 50f || lastGeocodeLocaleTag != currentLocaleTag) {
            // The point and tag are stored before the lookup runs. A failed lookup is therefore
            // not retried until the device moves more than 50 m or the locale changes.
            lastGeocodeLat = lat
            lastGeocodeLon = lon
            lastGeocodeLocaleTag = currentLocaleTag
            performReverseGeocoding(lat, lon)
        }
    }

    private fun performReverseGeocoding(lat: Double, lon: Double) {
        // The locale is captured once, so both sources in this lookup use the same language even
        // if setGeocodeLocale runs meanwhile.
        val targetLocale = geocodeLocale
        // A blank language becomes "en". That also makes any Android address acceptable without
        // trying Nominatim.
        val targetLang = targetLocale.language.ifBlank { "en" }
        // A new lookup cancels the previous job, and a cancelled job writes no address once its
        // blocking calls return, so only the latest request writes it.
        geocodeJob?.cancel()
        geocodeJob = scope.launch(Dispatchers.IO) {
            // ── Source 1: Android Geocoder ──
            var androidAddr: Address? = null
            try {
                if (Geocoder.isPresent()) {
                    val geocoder = Geocoder(context, targetLocale)
                    // On API 33 and later the Geocoder answers through a listener. Older levels
                    // block, which is acceptable because this runs on Dispatchers.IO.
                    androidAddr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        suspendCancellableCoroutine { cont ->
                            geocoder.getFromLocation(lat, lon, 1, object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: MutableList<Address>) {
                                    // The isActive guard resumes the continuation at most once and
                                    // never after cancellation. Resuming twice would throw.
                                    if (cont.isActive) cont.resume(addresses.firstOrNull())
                                }
                                override fun onError(errorMessage: String?) {
                                    if (cont.isActive) cont.resume(null)
                                }
                            })
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "Android Geocoder failed: ${e.message}. Using Nominatim fallback.")
            }
            if (!isActive) return@launch

            // ── Decide whether we need Nominatim ───────────────────────────────────
            // The Android address is used directly when the target language is English,
            // or when its address line, locality or admin area contains a letter beyond
            // the Latin Extended range (above U+024F). Otherwise Nominatim is tried.
            val androidHasNativeScript = androidAddr != null && (
                targetLang == "en" ||
                containsNonLatinScript(androidAddr.getAddressLine(0)) ||
                containsNonLatinScript(androidAddr.locality) ||
                containsNonLatinScript(androidAddr.adminArea)
            )

            if (androidAddr != null && androidHasNativeScript) {
                applyAndroidAddress(androidAddr)
                // An accepted Android address ends the lookup without a network request.
                return@launch
            }

            // ── Source 2: Nominatim OpenStreetMap ────
            var nominatimSuccess = false
            try {
                val url = "https://nominatim.openstreetmap.org/reverse?format=json&lat=$lat&lon=$lon&accept-language=${targetLang}"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "GPSMapCameraFieldInspector/1.0 (Android App)")
                    .header("Accept-Language", "$targetLang, en;q=0.5")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string()
                        if (!body.isNullOrBlank()) {
                            val json = JSONObject(body)
                            val displayName = json.optString("display_name", "")
                            val address = json.optJSONObject("address")
                            if (address != null) {
                                val road = address.optString("road", "")
                                val houseNum = address.optString("house_number", "")
                                // The house number is used only when a road exists. For example,
                                // "12" and "Main St" give "12 Main St", and a blank road gives "".
                                val streetLabel = if (road.isNotBlank())
                                    "$houseNum $road".trim() else ""
                                // optString takes its default only when the key is absent. A
                                // present but empty "suburb" wins over "neighbourhood". City uses
                                // the same order: city, town, village, county.
                                val subLocality = address.optString("suburb",
                                    address.optString("neighbourhood", ""))
                                val locality = address.optString("city",
                                    address.optString("town",
                                        address.optString("village",
                                            address.optString("county", ""))))
                                val state = address.optString("state", "")
                                val postcode = address.optString("postcode", "")
                                val country = address.optString("country", "")
                                // Uppercasing with Locale.US keeps the code stable under locales
                                // with special case rules.
                                val cc = address.optString("country_code", "")
                                    .uppercase(Locale.US)

                                if (!isActive) return@launch
                                applyAddress(
                                    street = streetLabel,
                                    subLocality = subLocality,
                                    city = locality,
                                    state = state,
                                    postal = postcode,
                                    country = country,
                                    countryCode = cc,
                                    formattedLine = displayName
                                )
                                // Success requires an "address" object. A 200 response without one
                                // falls through to the Android address.
                                nominatimSuccess = true
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.w(tag, "Nominatim reverse geocode error: ${ex.message}")
            }

            // Fallback: Use Android address if Nominatim failed
            if (!nominatimSuccess && androidAddr != null && isActive) {
                applyAndroidAddress(androidAddr)
            }
        }
    }

    /**
     * Returns `true` when [text] contains characters from scripts commonly found in
     * non-Latin languages (Cyrillic, Arabic, Devanagari, CJK, Korean, etc.).
     * Used to decide whether Nominatim should be invoked for a non-English locale.
     *
     * @param text The address string to check, or null.
     * @return `true` if the string contains non-Latin script characters.
     */
    private fun containsNonLatinScript(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        // Only letters above U+024F count. 'é' (U+00E9) gives false and 'Ж' (U+0416) gives true,
        // while digits and punctuation are ignored.
        return text.any { ch ->
            ch.isLetter() && ch.code > 0x024F  // beyond Latin Extended
        }
    }

    private fun applyAndroidAddress(addr: Address) {
        // Without a thoroughfare the street is empty, even if subThoroughfare is set.
        val street = if (addr.thoroughfare != null) {
            ((addr.subThoroughfare ?: "") + " " + (addr.thoroughfare ?: "")).trim()
        } else ""
        val subLocality = addr.subLocality ?: ""
        // A missing locality falls back to subAdminArea.
        val city = addr.locality ?: addr.subAdminArea ?: ""
        val state = addr.adminArea ?: ""
        val postal = addr.postalCode ?: ""
        val country = addr.countryName ?: ""
        val countryCode = addr.countryCode ?: ""
        val formattedLine = addr.getAddressLine(0) ?: ""

        applyAddress(
            street = street,
            subLocality = subLocality,
            city = city,
            state = state,
            postal = postal,
            country = country,
            countryCode = countryCode,
            formattedLine = formattedLine
        )
    }

    private fun applyAddress(
        street: String,
        subLocality: String,
        city: String,
        state: String,
        postal: String,
        country: String,
        countryCode: String,
        formattedLine: String
    ) {
        // Postal code and country code keep their previous values when the new source leaves them
        // blank. All other fields are overwritten, even with blanks. update() copies the latest
        // value, so a fix or bearing written meanwhile on the main thread stays.
        _telemetryFlow.update { prev -> prev.copy(
            streetAddress = street,
            subLocality = subLocality,
            city = city,
            state = state,
            postalCode = if (postal.isBlank()) prev.postalCode else postal,
            country = country,
            countryCode = if (countryCode.isBlank()) prev.countryCode else countryCode,
            formattedAddressLine = formattedLine
        ) }
    }
}
