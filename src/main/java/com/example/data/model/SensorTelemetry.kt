/*
 * Holds one snapshot of location telemetry (coordinates, altitude, accuracy, bearing, timestamp
 * and reverse-geocoded address parts) and turns it into display strings. Most formatters first
 * check hasCoordinates and return a placeholder or a caller-supplied fallback when there is no
 * fix. Each Localized or ForLocale function takes its text or locale from the caller, and the
 * matching property calls it with fixed English or US defaults. Date strings come from a
 * per-thread formatter cache, so each thread builds one formatter per pattern, locale and UTC
 * flag.
 */
package com.example.data.model

import com.example.data.telemetry.PlusCodeHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

data class SensorTelemetry(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitudeMeters: Double = 0.0,
    val accuracyMeters: Float = 0f,
    val bearingDegrees: Float = 0f,
    val cardinalDirection: String = "N",
    val timestampMillis: Long = System.currentTimeMillis(),
    val streetAddress: String = "",
    val subLocality: String = "",
    val city: String = "",
    val state: String = "",
    val postalCode: String = "",
    val country: String = "",
    val countryCode: String = "",
    val formattedAddressLine: String = "",
    val isGpsLocked: Boolean = false
) {
    /**
     * A reading counts as fixed if GPS is locked or either coordinate is nonzero, so an unlocked
     * reading at exactly 0.0, 0.0 is treated as having no fix.
     */
    val hasCoordinates: Boolean get() = isGpsLocked || (latitude != 0.0 || longitude != 0.0)

    val countryFlagEmoji: String get() {
        val code = countryCode.trim().uppercase(Locale.US)
        // Only exactly two ASCII letters pass; anything else yields an empty string, which callers
        // treat as no flag.
        if (code.length != 2 || !code.all { it in 'A'..'Z' }) return ""
        // Map each letter to its regional indicator symbol
        val firstLetter = Character.codePointAt(code, 0) - 'A'.code + 0x1F1E6
        val secondLetter = Character.codePointAt(code, 1) - 'A'.code + 0x1F1E6
        // These code points lie above U+FFFF, so toChars returns a surrogate pair for each.
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    val cardTitle: String get() = cardTitleLocalized("Acquiring GPS Location...")
    fun cardTitleLocalized(acquiringFallback: String): String {
        return if (!hasCoordinates) {
            acquiringFallback
        } else {
            // Blank parts are dropped, e.g. a blank city with state "Bavaria" and country
            // "Germany" gives "Bavaria, Germany" before the flag.
            val titleParts = listOf(city, state, country).filter { it.isNotBlank() }
            if (titleParts.isNotEmpty()) {
                val base = titleParts.joinToString(", ")
                val flag = countryFlagEmoji
                if (flag.isNotBlank()) "$base $flag" else base
            } else {
                // With no place names from geocoding, the title falls back to coordinates rounded
                // to four decimals.
                val base = String.format(Locale.US, "%.4f°, %.4f°", latitude, longitude)
                val flag = countryFlagEmoji
                if (flag.isNotBlank()) "$base $flag" else base
            }
        }
    }

    val cardAddress: String get() = cardAddressLocalized("Waiting for satellite fix...")
    fun cardAddressLocalized(waitingFallback: String): String {
        return if (!hasCoordinates) {
            waitingFallback
        } else {
            // When there is a fix, the plus code always leads the address, even when no address
            // text exists.
            val plusCode = PlusCodeHelper.encodeShort(latitude, longitude)
            val fullAddr = if (formattedAddressLine.isNotBlank()) {
                formattedAddressLine
            } else {
                // Builds the "City, State Postal" line, e.g. "Austin", "TX", "78701" becomes
                // "Austin, TX 78701", and a blank city leaves "TX 78701".
                val cityStateParts = listOf(state, postalCode).filter { it.isNotBlank() }
                val line3 = listOf(city, cityStateParts.joinToString(" ")).filter { it.isNotBlank() }.joinToString(", ")
                // distinct drops an exact repeat, such as a sub-locality identical to the street
                // line.
                listOf(streetAddress, subLocality, line3, country)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(", ")
            }
            if (fullAddr.isNotBlank()) "$plusCode, $fullAddr" else plusCode
        }
    }

    val cardLatLong: String get() = cardLatLongLocalized("Lat", "Long")
    fun cardLatLongLocalized(latLabel: String, longLabel: String): String {
        return if (!hasCoordinates) {
            "$latLabel --° $longLabel --°"
        } else {
            // Locale.US keeps a period as the decimal separator whatever the device locale.
            String.format(Locale.US, "%s %.6f° %s %.6f°", latLabel, latitude, longLabel, longitude)
        }
    }

    val cardDateTime: String get() = cardDateTimeForLocale(Locale.US)
    fun cardDateTimeForLocale(locale: Locale): String {
        // The pattern is fixed; the locale only changes the weekday name and the AM/PM marker.
        val sdf = DateFormatCache.get("EEEE, dd/MM/yyyy hh:mm a", locale)
        val tz = TimeZone.getDefault()
        // getOffset takes the timestamp, so daylight saving in effect at that instant is included.
        val offset = tz.getOffset(timestampMillis)
        val sign = if (offset >= 0) "+" else "-"
        val absOffset = Math.abs(offset)
        // Example offset -12600000 ms: sign "-", 3 hours, 210 minutes mod 60 gives 30, so "GMT
        // -03:30".
        val offsetHours = absOffset / (1000 * 60 * 60)
        val offsetMinutes = (absOffset / (1000 * 60)) % 60
        val offsetStr = String.format(Locale.US, "GMT %s%02d:%02d", sign, offsetHours, offsetMinutes)
        return sdf.format(Date(timestampMillis)) + " " + offsetStr
    }

    val formattedCoordinates: String
        get() {
            if (!hasCoordinates) return "Acquiring GPS coordinates..."
            val latDir = if (latitude >= 0) "N" else "S"
            val lonDir = if (longitude >= 0) "E" else "W"
            return String.format(Locale.US, "%.6f° %s, %.6f° %s", Math.abs(latitude), latDir, Math.abs(longitude), lonDir)
        }

    val formattedDms: String
        get() {
            if (!hasCoordinates) return "--°--'--\"  --°--'--\""
            val latDms = toDms(latitude, true)
            val lonDms = toDms(longitude, false)
            return "$latDms  $lonDms"
        }

    /**
     * Degrees and minutes are truncated, not rounded, e.g. 37.7749 gives 37°, 46.494 min, so 46'
     * and 29.64 s, formatted as 37°46'29.6"N.
     */
    private fun toDms(coordinate: Double, isLatitude: Boolean): String {
        val absVal = Math.abs(coordinate)
        val d = absVal.toInt()
        val minutesDouble = (absVal - d) * 60.0
        val m = minutesDouble.toInt()
        val s = (minutesDouble - m) * 60.0
        val dir = if (isLatitude) {
            if (coordinate >= 0) "N" else "S"
        } else {
            if (coordinate >= 0) "E" else "W"
        }
        return String.format(Locale.US, "%d°%02d'%04.1f\"%s", d, m, s, dir)
    }

    val formattedAltitude: String
        get() {
            if (!hasCoordinates) return "-- m (±--m)"
            // 3.28084 is the feet-per-meter factor; accuracy stays in meters.
            val heightFt = altitudeMeters * 3.28084
            return String.format(Locale.US, "%.1fm / %.0fft (±%.1fm)", altitudeMeters, heightFt, accuracyMeters)
        }

    /**
     * The utc flag makes the cache pin this formatter's zone to UTC, separate from local
     * formatters.
     */
    val formattedDateTimeUtc: String
        get() = DateFormatCache.get("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US, utc = true).format(Date(timestampMillis))

    val formattedDateTimeLocal: String
        get() = DateFormatCache.get("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestampMillis))

    val fullAddress: String
        get() {
            // Unlike cardAddress, this adds no plus code and does not remove duplicate parts.
            if (formattedAddressLine.isNotBlank()) return formattedAddressLine
            val elements = listOf(streetAddress, subLocality, city, state, postalCode, country).filter { it.isNotBlank() }
            return when {
                elements.isNotEmpty() -> elements.joinToString(", ")
                // Separates a fix still awaiting geocoding from having no fix at all.
                hasCoordinates -> "Resolving address..."
                else -> "Waiting for GPS fix..."
            }
        }

    /**
     * Per-thread cache for [SimpleDateFormat] instances, keyed by pattern,
     * locale and whether the formatter uses UTC. Each thread keeps its own
     * instances, so no formatter is shared between threads.
     */
    private object DateFormatCache {
        /**
         * Each thread lazily gets its own map, so mutable formatters are never used across
         * threads.
         */
        private val cache = ThreadLocal<MutableMap<String, SimpleDateFormat>>()

        fun get(pattern: String, locale: Locale, utc: Boolean = false): SimpleDateFormat {
            val map = cache.get() ?: HashMap<String, SimpleDateFormat>().also { cache.set(it) }
            // The UTC flag is part of the key so a UTC and a local formatter with the same pattern
            // and locale are kept apart.
            val key = "$pattern|${locale.toLanguageTag()}|$utc"
            return map.getOrPut(key) {
                SimpleDateFormat(pattern, locale).apply {
                    if (utc) timeZone = TimeZone.getTimeZone("UTC")
                }
            }
        }
    }
}
