/*
 * White balance presets for the camera UI: each entry has long, short and kelvin-tagged labels for
 * display, a camera2 auto-white-balance mode to apply, and a swatch colour.
 */
package com.example.data.model

import android.hardware.camera2.CameraMetadata

// awbMode holds a CameraMetadata CONTROL_AWB_MODE_* value
enum class WhiteBalanceShade(
    val label: String,
    val shortLabel: String,
    val kelvinLabel: String,
    val awbMode: Int,
    val swatchColorHex: Long   // ARGB
) {
    /**
     * The kelvin figures exist only as label text, and no numeric temperature is stored or
     * derived. Every swatch has alpha 0xFF, so it is fully opaque.
     */
    AUTO("Auto", "AWB", "Auto  •  5200K", CameraMetadata.CONTROL_AWB_MODE_AUTO, 0xFFFFFFFFL),
    INCANDESCENT("Incandescent", "Incand", "Incand  •  3200K", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, 0xFFFF9800L),
    FLUORESCENT("Fluorescent", "Fluo", "Fluo  •  4000K", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, 0xFF38BDF8L),
    WARM_FLUORESCENT("Warm Fluo", "Warm", "Warm  •  3600K", CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, 0xFFFACC15L),
    DAYLIGHT("Daylight", "Day", "Daylight  •  5500K", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, 0xFFFDE047L),
    CLOUDY("Cloudy", "Cloud", "Cloudy  •  6500K", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, 0xFFCBD5E1L),
    SHADE("Shade", "Shade", "Shade  •  7500K", CameraMetadata.CONTROL_AWB_MODE_SHADE, 0xFF93C5FDL),
}
