package com.example.data.telemetry

import kotlin.math.floor

/**
 * Implements Google Open Location Code / Plus Code encoding in pure Kotlin.
 */
object PlusCodeHelper {

    /**
     * There are 20 symbols, so each digit is a base-20 place.
     */
    private const val CODE_ALPHABET = "23456789CFGHJMPQRVWX"
    private const val SEPARATOR = '+'
    private const val SEPARATOR_POSITION = 8
    private const val LAT_MAX = 90.0
    private const val LON_MAX = 180.0

    // Resolutions in degrees for each of the five latitude/longitude digit pairs.
    private val PAIR_RESOLUTIONS = doubleArrayOf(
        20.0,
        1.0,
        0.05,
        0.0025,
        0.000125
    )

    /**
     * Encodes a full Plus Code with 10 latitude/longitude digits and a separator
     * after the first 8.
     */
    fun encodeFull(latitude: Double, longitude: Double): String {
        var lat = latitude.coerceIn(-LAT_MAX, LAT_MAX)
        val lon = normalizeLongitude(longitude)

        // Clip latitude at edge to remain valid
        if (lat == LAT_MAX) {
            // This lowers latitude by one finest-cell height so 90 lands in the top cell instead
            // of past it.
            lat -= 0.000125
        }

        // The shift makes both values non-negative: latitude runs 0..180 and longitude 0..360.
        var latValue = lat + LAT_MAX
        var lonValue = lon + LON_MAX

        val code = StringBuilder()

        for (i in PAIR_RESOLUTIONS.indices) {
            val res = PAIR_RESOLUTIONS[i]
            // First pair example: latitude 0..180 / 20 gives digits 0..9, longitude 0..360 / 20
            // gives 0..17. The clamp absorbs floating-point overshoot.
            val latDigit = floor(latValue / res).toInt().coerceIn(0, CODE_ALPHABET.length - 1)
            val lonDigit = floor(lonValue / res).toInt().coerceIn(0, CODE_ALPHABET.length - 1)
            
            latValue -= latDigit * res
            lonValue -= lonDigit * res

            code.append(CODE_ALPHABET[latDigit])
            code.append(CODE_ALPHABET[lonDigit])

            // After four pairs the code has 8 characters, so '+' goes here and the final pair
            // makes 11.
            if (code.length == SEPARATOR_POSITION) {
                code.append(SEPARATOR)
            }
        }

        return code.toString()
    }

    /**
     * Encodes a shortened, lowercase Plus Code by dropping the leading components.
     */
    fun encodeShort(latitude: Double, longitude: Double): String {
        val full = encodeFull(latitude, longitude)
        // Shortcode drops the first 4 characters
        return if (full.length >= 11) {
            // Dropping the first two pairs (the 20° and 1° cells) leaves 7 characters, such as
            // "xxxx+xx".
            full.substring(4).lowercase()
        } else {
            full.lowercase()
        }
    }

    private fun normalizeLongitude(longitude: Double): Double {
        var lon = longitude
        // Wraps into [-180, 180): 190 becomes -170, and 180 becomes -180.
        while (lon < -LON_MAX) lon += 2 * LON_MAX
        while (lon >= LON_MAX) lon -= 2 * LON_MAX
        return lon
    }
}
