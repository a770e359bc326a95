/*
 * Gathers display details for a gallery item and draws the frosted-glass pieces the gallery uses.
 * The loader runs on the IO dispatcher and reads the capture file named by watermarkedPath. Videos
 * get only a name, a size and a label. Images also get pixel bounds and camera Exif values, each
 * turned into ready-made text. The surface and circle button share the GalleryThemeTokens colours,
 * and the text formatters cover durations, coordinates and dates.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.media.ExifInterface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.data.db.InspectionEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asynchronously parses structural metadata and hardware capture details,
 * resolving physical file sizes, pixel bounds and Exif attributions.
 */
suspend fun loadGalleryExifMetadata(entity: InspectionEntity): GalleryExifInfo = withContext(Dispatchers.IO) {
    // The media type must equal "VIDEO" exactly; any other value takes the image path below.
    val isVideo = entity.mediaType == "VIDEO"
    val watermarkedFile = File(entity.watermarkedPath)
    
    // Default props if file is completely absent
    val fileExists = watermarkedFile.exists()
    // Size and file name are read only when the file exists; otherwise size is 0 and the name is
    // built from the entity id.
    val bytes = if (fileExists) watermarkedFile.length() else 0L
    val name = if (fileExists) watermarkedFile.name else "indiGPS_${entity.id}"
    
    // Dimensions and camera fields are not passed here, so they keep whatever defaults
    // GalleryExifInfo declares.
    if (isVideo) {
        return@withContext GalleryExifInfo(
            fileName = name,
            fileSizeBytes = bytes,
            mimeLabel = "MP4 VIDEO"
        )
    }

    // Zero and null stand for unknown and reach the result unchanged when the file is missing or a
    // read below throws.
    var width = 0
    var height = 0
    var model: String? = null
    var aperture: String? = null
    var iso: String? = null
    var focal: String? = null
    var exposure: String? = null

    if (fileExists) {
        // Decode bounds dimensions
        try {
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // allocates no pixels, so its null return is ignored.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(watermarkedFile.absolutePath, opt)
            // The bounds are -1 when the file cannot be decoded, and coerceAtLeast turns that into
            // 0.
            width = opt.outWidth.coerceAtLeast(0)
            height = opt.outHeight.coerceAtLeast(0)
        } catch (_: Throwable) {}

        // Inspect Exif details
        try {
            // Exif is read in its own try block, so a failure here does not lose the dimensions
            // already read, and the reverse.
            val exif = ExifInterface(watermarkedFile.absolutePath)
            
            // Missing tags become empty strings, so the blank checks below treat null and
            // whitespace-only values alike.
            val deviceMake = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim().orEmpty()
            val deviceModel = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim().orEmpty()
            
            // Combine brand & model names unless the model already starts with the brand
            model = when {
                // For example, make "Acme" with model "X100" gives "Acme X100", while model "ACME
                // X100" is kept as is because the prefix check ignores case.
                deviceModel.isNotBlank() && deviceMake.isNotBlank() && !deviceModel.startsWith(deviceMake, ignoreCase = true) -> {
                    "$deviceMake $deviceModel"
                }
                // When only one of the two is present it is used alone; when both are blank the
                // model stays null.
                deviceModel.isNotBlank() -> deviceModel
                deviceMake.isNotBlank() -> deviceMake
                else -> null
            }

            // The raw tag text is prefixed without reformatting, so "2.2" becomes "ƒ/2.2".
            aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER)?.let { "ƒ/$it" }
            iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)?.let { "ISO $it" }

            // Focal length parsing (e.g. "4/1" -> "4.0 mm")
            val rawFocal = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
            if (rawFocal != null) {
                // A "num/den" rational is divided, e.g. "5230/1000" gives 5.23 and then "5.2 mm".
                // Any other text is parsed as a plain number, and a zero denominator or an
                // unparseable part leaves focal null.
                val parts = rawFocal.split("/")
                val mm = if (parts.size == 2) {
                    val num = parts[0].toDoubleOrNull()
                    val den = parts[1].toDoubleOrNull()
                    if (num != null && den != null && den != 0.0) num / den else null
                } else rawFocal.toDoubleOrNull()
                if (mm != null) {
                    focal = String.format(Locale.US, "%.1f mm", mm)
                }
            }

            // Exposure time parsing
            val rawExp = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
            if (rawExp != null) {
                // The value is parsed as decimal seconds, and text that is not a plain number
                // leaves exposure null.
                val expVal = rawExp.toDoubleOrNull()
                if (expVal != null) {
                    // Times under one second are shown as a truncated reciprocal: 0.008 gives
                    // "1/125 s" and 0.003 gives "1/333 s". A value of 2.5 gives "2.5 s", and zero
                    // or a negative value gives null.
                    exposure = if (expVal > 0.0 && expVal < 1.0) {
                        "1/${(1.0 / expVal).toInt()} s"
                    } else if (expVal >= 1.0) {
                        String.format(Locale.US, "%.1f s", expVal)
                    } else {
                        null
                    }
                }
            }
        } catch (_: Throwable) {}
    }

    // The image label is a constant and is not derived from the file's contents.
    GalleryExifInfo(
        fileName = name,
        widthPx = width,
        heightPx = height,
        fileSizeBytes = bytes,
        mimeLabel = "JPEG · GPS",
        cameraModel = model,
        aperture = aperture,
        iso = iso,
        focalLength = focal,
        exposureTime = exposure
    )
}

/**
 * Reusable frosted glass Surface (Chip, Panel, Badge). A [fillColor] replaces the gradient with one
 * colour, [opacity] scales the fill's alpha and a [border] replaces the default gradient outline.
 */
@Composable
fun FrostedGlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    topColor: Color = GalleryThemeTokens.glassSurfaceTop,
    bottomColor: Color = GalleryThemeTokens.glassSurfaceBottom,
    borderColor: Color = GalleryThemeTokens.glassBorderHighlight,
    fillColor: Color? = null,
    opacity: Float = 1f,
    border: BorderStroke? = null,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit
) {
    // The clip comes first so the fill and the border both follow the shape. With opacity 0.5, a
    // stop whose alpha is 0.6 is drawn at 0.3. A supplied BorderStroke sets both width and brush;
    // otherwise the border is a 0.75dp gradient from borderColor to glassBorderSubtle.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                brush = Brush.verticalGradient(
                    listOf(fillColor ?: topColor, fillColor ?: bottomColor).map { it.copy(alpha = it.alpha * opacity) }
                )
            )
            .border(
                width = border?.width ?: 0.75.dp,
                brush = border?.brush ?: Brush.verticalGradient(
                    colors = listOf(
                        borderColor,

                        GalleryThemeTokens.glassBorderSubtle
                    )
                ),
                shape = shape
            ),
        contentAlignment = contentAlignment
    ) {
        // The content is laid out in BoxScope and placed by contentAlignment.
        content()
    }
}

/**
 * Reusable frosted glass circle-shaped interactive buttons (Top bar actions and Playback controls)
 */
@Composable
fun FrostedCircleIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = GalleryThemeTokens.labelPrimary,
    size: Dp = 44.dp,
    enabled: Boolean = true,
    testTag: String? = null
) {
    // Remembered so the same interaction source, and the ripple state tied to it, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    
    // The outer box keeps a touch target of at least 48dp even when size is smaller, as with the
    // 44dp default. The click is on this box, and the unbounded 24dp ripple spans that 48dp
    // target. The test tag is applied only when one is given.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = 24.dp, color = Color.White),
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The visible glass circle is at least size across, and the icon's 10dp padding sets its
        // inset.
        FrostedGlassSurface(
            modifier = Modifier
                .defaultMinSize(minWidth = size, minHeight = size)
                .padding(0.dp),
            shape = CircleShape
        ) {
            // A disabled button shows the icon in labelTertiary, and its clickable is off.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.padding(10.dp),
                tint = if (enabled) tint else GalleryThemeTokens.labelTertiary
            )
        }
    }
}

/**
 * Formats a duration in seconds into player timecodes like "M:SS"
 */
fun formatGalleryDuration(seconds: Int): String {
    // Negative input is clamped, so -5 gives "0:00". Minutes do not roll over into hours: 125
    // gives "2:05" and 3725 gives "62:05".
    val safe = seconds.coerceAtLeast(0)
    val min = safe / 60
    val sec = safe % 60
    return String.format(Locale.US, "%d:%02d", min, sec)
}

/**
 * Formats coordinates to short crisp decimal values
 */
fun formatShortCoordinates(lat: Double, lon: Double): String {
    // Exactly 0,0 is treated as having no fix, so a real point at that spot shows the same text.
    if (lat == 0.0 && lon == 0.0) return "No GPS Fix"
    return String.format(Locale.US, "%.5f°, %.5f°", lat, lon)
}

/**
 * Formats coordinates to geographic Degrees Minutes Seconds representation
 */
fun formatDmsCoordinates(lat: Double, lon: Double): String {
    // The same 0,0 rule as the short format applies here.
    if (lat == 0.0 && lon == 0.0) return "No GPS Fix"

    fun toDms(value: Double, pos: Char, neg: Char): String {
        // Counted in whole tenths of a second, the printed precision, so 59.96 seconds carries
        // into the minutes instead of printing as 60.0.
        val tenths = Math.round(abs(value) * 36000)
        // Worked example: 73.985 gives 2663460 tenths. That is 73 degrees with 35460 left over,
        // which is 59 minutes with 60 tenths left, so 6.0 seconds.
        val degrees = tenths / 36000
        val minutes = tenths % 36000 / 600
        val seconds = tenths % 600 / 10.0
        // The hemisphere letter comes from the sign of the original value, because the arithmetic
        // above uses its absolute value.
        val mark = if (value >= 0) pos else neg
        // The %04.1f format pads seconds to four characters, so 6.0 prints as "06.0".
        return String.format(Locale.US, "%d°%02d'%04.1f\"%c", degrees, minutes, seconds, mark)
    }

    // Two spaces separate latitude from longitude.
    return "${toDms(lat, 'N', 'S')}  ${toDms(lon, 'E', 'W')}"
}

/**
 * Formats date details cleanly
 */
fun formatGalleryDate(timestamp: Long): String {
    // Month names follow the device locale and the default time zone, and a new formatter is made
    // on each call.
    val formatter = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
    return formatter.format(Date(timestamp))
}

/**
 * Formats combined disclosure sheet timestamp details
 */
fun formatGalleryDateTime(timestamp: Long): String {
    // The hh pattern gives a 12-hour clock with an AM or PM marker, and no year is shown.
    val formatter = SimpleDateFormat("EEE, MMM dd · hh:mm a", Locale.getDefault())
    return formatter.format(Date(timestamp))
}
