/*
 * Turns captured camera frames into upright, centre-cropped, size-capped ARGB_8888 bitmaps, draws
 * the location stamp overlay onto a canvas, and writes results as JPEGs to app storage or the
 * gallery. Capture code first runs decodeAndPrepareBitmap or prepareCapturedBitmap, and the bitmap
 * they return is the one the overlay is drawn onto. drawStampOverlayOnCanvas lays out the card
 * from SensorTelemetry and localized stamp strings. It hands the label pill, map thumbnail, pins
 * and SAT badge to private helpers, which share the engine's pre-built typefaces and its lazily
 * decoded logo. The suspend wrappers move rendering to Dispatchers.Default and file work to
 * Dispatchers.IO, passing the engine itself to top-level background functions.
 */
package com.example.data.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import com.example.R
import com.example.data.model.AppLanguage
import com.example.data.model.AppLocalization
import com.example.data.model.CameraAspectRatio
import com.example.data.model.InspectionResult
import com.example.data.model.PhotoFilterPreset
import com.example.data.model.PhotoQualityOption
import com.example.data.model.SensorTelemetry
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares captured photos, draws the location stamp card onto them, and saves or exports
 * the results.
 */
class WatermarkEngine(internal val context: Context) {

    /**
     * Log tag used for the warning written when the bundled logo cannot be decoded.
     */
    private val tag = "WatermarkEngine"

    /**
     * Default launcher icon used for the top-right badge when no custom logo bitmap is configured.
     */
    private val defaultAppLogoBitmap: Bitmap? by lazy {
        // Runs once, on first access through lazy. Throwable is caught, so an out-of-memory or
        // resource error leaves the value null. That null is kept, so decoding is not retried, and
        // the badge pill then draws its fallback circle and pin instead.
        try {
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_logo)
        } catch (e: Throwable) {
            Log.w(tag, "Failed to decode default app logo: ${e.message}")
            null
        }
    }

    // Pre-resolved typefaces.
    internal val boldSans: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    /**
     * Typefaces are built once per engine and shared by every paint below rather than being
     * created on each draw.
     */
    private val normalSans: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    private val boldMono: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    // Semi-bold (600) weights need API 28; older versions fall back to plain bold.
    private val semiBoldSans: Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The Typeface.create overload that takes a numeric weight exists only from API 28, hence
        // the version check.
        Typeface.create(Typeface.SANS_SERIF, 600, false)
    } else {
        boldSans
    }
    private val semiBoldMono: Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.MONOSPACE, 600, false)
    } else {
        boldMono
    }

    /**
     * Decodes JPEG bytes to a Bitmap mirroring the live CameraX preview:
     *  - applies the sensor [rotationDegrees] so the image is upright
     *  - crops to the selected [aspectRatio] from center like the preview
     *  - optionally mirrors horizontally for the front camera (matches selfie preview)
     *  - downscales so the long edge fits [photoQuality]
     * All of this is baked into the returned bitmap so drawing it guarantees WYSIWYG.
     * Returns null when the bytes cannot be decoded.
     */
    fun decodeAndPrepareBitmap(
        jpegBytes: ByteArray,
        rotationDegrees: Int,
        aspectRatio: CameraAspectRatio,
        mirrorHorizontally: Boolean,
        photoQuality: PhotoQualityOption = PhotoQualityOption.HIGH
    ): Bitmap? {
        // First pass reads only the JPEG header. With inJustDecodeBounds no pixels are allocated,
        // and a zero or negative outWidth/outHeight means the bytes are not a decodable image, so
        // null is returned.
        val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, boundsOpts)
        if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) return null

        val targetMaxEdge = photoQuality.maxLongEdgePx
        // Power-of-two subsampling stops before the long edge would drop below the cap, so the
        // matrix below only ever scales down. Example: maxOrig 4000 with cap 1500 gives 4000/2 =
        // 2000 ≥ 1500, so sampleSize becomes 2; then 4000/4 = 1000 < 1500 stops the loop. The
        // decode is 2000 px long and is later scaled to 1500. A cap of zero or less skips
        // subsampling.
        var sampleSize = 1
        val maxOrig = max(boundsOpts.outWidth, boundsOpts.outHeight)
        if (maxOrig > targetMaxEdge && targetMaxEdge > 0) {
            while (maxOrig / (sampleSize * 2) >= targetMaxEdge) {
                sampleSize *= 2
            }
        }

        // Mutable ARGB_8888 is requested so that the no-transform early return below can hand back
        // the decoded bitmap itself, ready to be drawn on.
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inMutable = true
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, decodeOpts) ?: return null

        // Folds any rotation into 0..359, so negative or large inputs work. Example: -90 gives -90
        // % 360 = -90, then +360 = 270, then % 360 = 270; and 450 gives 90.
        val normalizedRot = ((rotationDegrees % 360) + 360) % 360
        // A quarter or three-quarter turn swaps width and height, so crop and orientation math
        // below is done in the rotated, upright coordinate space.
        val swapped = normalizedRot == 90 || normalizedRot == 270
        val rotW = if (swapped) raw.height else raw.width
        val rotH = if (swapped) raw.width else raw.height
        // Orientation is judged after rotation. A 4000×3000 decode with rotation 90 becomes 3000
        // wide by 4000 tall, counts as portrait and uses portraitRatio.
        val isPortrait = rotH >= rotW
        val targetRatio = if (isPortrait) aspectRatio.portraitRatio else aspectRatio.landscapeRatio
        val currentRatio = rotW.toFloat() / rotH.toFloat()

        // Calculate crop rect in rotated coordinates (to match preview crop)
        val cropRotW: Int
        val cropRotH: Int
        // Ratios within 0.02 of the target keep the full frame, so rounding noise does not trim a
        // sliver. Example: 3000×4000 has ratio 0.75; against a target of 0.5625 it is wider, so
        // height stays 4000 and width becomes round(4000 × 0.5625) = 2250. coerceIn keeps the crop
        // between 1 px and the frame size.
        if (abs(currentRatio - targetRatio) > 0.02f) {
            if (currentRatio > targetRatio) {
                // Image too wide, crop sides
                cropRotH = rotH
                cropRotW = (cropRotH * targetRatio).roundToInt().coerceIn(1, rotW)
            } else {
                // Image too tall, crop top/bottom
                cropRotW = rotW
                cropRotH = (cropRotW / targetRatio).roundToInt().coerceIn(1, rotH)
            }
        } else {
            cropRotW = rotW
            cropRotH = rotH
        }

        // Output keeps the cropped aspect ratio; the quality preset caps the long edge.
        val longEdge = max(cropRotW, cropRotH)
        // Scales the cropped size so its long edge fits the cap; a cap of zero or less means no
        // downscale. Example: a 2250×4000 crop with cap 3000 gives 0.75, and the output is
        // round(1687.5) = 1688 by 3000.
        val scaleFactor = if (longEdge > targetMaxEdge && targetMaxEdge > 0) {
            targetMaxEdge.toFloat() / longEdge.toFloat()
        } else {
            1.0f
        }

        // Any rotation, mirror, downscale or crop forces a redraw into a new bitmap; the 0.999
        // threshold ignores float noise around 1.
        val needsTransform = normalizedRot != 0 || mirrorHorizontally || scaleFactor < 0.999f || cropRotW != rotW || cropRotH != rotH

        // Untouched frames that are already mutable ARGB_8888 are returned as decoded, avoiding a
        // second full-size allocation and copy.
        if (!needsTransform && raw.isMutable && raw.config == Bitmap.Config.ARGB_8888) {
            return raw
        }

        // Rounding is floored at 1 px because createBitmap rejects zero dimensions.
        val dstW = (cropRotW * scaleFactor).roundToInt().coerceAtLeast(1)
        val dstH = (cropRotH * scaleFactor).roundToInt().coerceAtLeast(1)
        val result = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
        // Mapping the source centre onto the destination centre does the crop for free: rotated
        // pixels that land outside dstW×dstH are simply not drawn. Mirroring is applied after
        // rotation, so the flip is horizontal in the upright output rather than in sensor space.
        val matrix = Matrix().apply {
            // 1. Center original bitmap to (0,0)
            postTranslate(-raw.width / 2f, -raw.height / 2f)

            // 2. Rotate bitmap
            if (normalizedRot != 0) {
                postRotate(normalizedRot.toFloat())
            }

            // 3. Apply scale factor and horizontal mirror
            val sx = if (mirrorHorizontally) -scaleFactor else scaleFactor
            postScale(sx, scaleFactor)

            // 4. Move center to center of destination bitmap
            // This centers the image and crops edges just like the preview crop
            postTranslate(dstW / 2f, dstH / 2f)
        }
        // FILTER_BITMAP_FLAG enables bilinear sampling, so downscaled and rotated pixels are
        // smoothed rather than picked by nearest neighbour.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        Canvas(result).drawBitmap(raw, matrix, paint)
        // raw never leaves this method on this path, so its pixel memory is freed now and the
        // caller owns only result.
        if (!raw.isRecycled) raw.recycle()
        return result
    }

    /**
     * Applies the same preview-matching crop/mirror/quality normalization used by the JPEG
     * decode, but for an in-memory Bitmap. When a new bitmap is produced, [rawBitmap] is recycled.
     */
    fun prepareCapturedBitmap(
        rawBitmap: Bitmap,
        aspectRatio: CameraAspectRatio,
        mirrorHorizontally: Boolean,
        photoQuality: PhotoQualityOption = PhotoQualityOption.HIGH
    ): Bitmap {
        // No rotation is applied here: the input is treated as already upright, and orientation
        // comes from its current width and height.
        val w = rawBitmap.width
        val h = rawBitmap.height
        val isPortrait = h >= w
        val targetRatio = if (isPortrait) aspectRatio.portraitRatio else aspectRatio.landscapeRatio
        val currentRatio = w.toFloat() / h.toFloat()

        val cropW: Int
        val cropH: Int
        // Same crop rule as the JPEG path, with the same 0.02 tolerance and 1 px to full-size
        // clamps.
        if (abs(currentRatio - targetRatio) > 0.02f) {
            if (currentRatio > targetRatio) {
                cropH = h
                cropW = (cropH * targetRatio).roundToInt().coerceIn(1, w)
            } else {
                cropW = w
                cropH = (cropW / targetRatio).roundToInt().coerceIn(1, h)
            }
        } else {
            cropW = w
            cropH = h
        }

        // Offsets centre the crop window. Example: width 3000 cropped to 2250 gives startX = 375,
        // trimming 375 px from each side.
        val startX = ((w - cropW) / 2).coerceAtLeast(0)
        val startY = ((h - cropH) / 2).coerceAtLeast(0)
        val longEdge = max(cropW, cropH)
        val targetMaxEdge = photoQuality.maxLongEdgePx
        // Scale factor that caps the long edge of the crop at the quality preset's maxLongEdgePx.
        val scaleFactor = if (longEdge > targetMaxEdge) targetMaxEdge.toFloat() / longEdge else 1.0f
        val needsTransform = mirrorHorizontally || scaleFactor < 0.999f || cropW != w || cropH != h

        // Same shortcut as the JPEG path: an already usable bitmap is returned untouched and is
        // not recycled.
        if (!needsTransform && rawBitmap.isMutable && rawBitmap.config == Bitmap.Config.ARGB_8888) {
            return rawBitmap
        }

        // createBitmap applies this matrix to the cropped subset and positions the result at the
        // transformed bounds, so a negative x scale yields a mirrored image at the scaled size.
        val matrix = Matrix().apply {
            postScale(if (mirrorHorizontally) -scaleFactor else scaleFactor, scaleFactor)
        }
        // filter = true smooths pixels when the matrix scales the crop.
        val cropped = Bitmap.createBitmap(rawBitmap, startX, startY, cropW, cropH, matrix, true)
        // Compares by reference, so the input is recycled only when createBitmap returned a
        // different object; otherwise the returned bitmap would be recycled too.
        if (cropped !== rawBitmap && !rawBitmap.isRecycled) rawBitmap.recycle()
        return cropped
    }

    /**
     * Draws the stamp overlay (location card, label pill and optional user text) onto
     * [sourceBitmap] on the default dispatcher.
     */
    suspend fun renderWatermarkedPhoto(
        sourceBitmap: Bitmap,
        telemetry: SensorTelemetry,
        aiResult: InspectionResult?,
        customLabel: String = "indiGPS",
        customLogoBitmap: Bitmap? = null,
        userCustomText: String = "",
        stampLanguage: AppLanguage = AppLanguage.ENGLISH,
        drawInPlaceIfMutable: Boolean = false
    ): Bitmap? = withContext(Dispatchers.Default) {
        // Passes every argument through unchanged and supplies this engine, so the background
        // renderer can reuse its drawing helpers and typefaces.
        renderWatermarkedPhotoInBackground(
            sourceBitmap = sourceBitmap,
            telemetry = telemetry,
            drawInPlaceIfMutable = drawInPlaceIfMutable,
            engine = this@WatermarkEngine,
            aiResult = aiResult,
            customLabel = customLabel,
            customLogoBitmap = customLogoBitmap,
            userCustomText = userCustomText,
            stampLanguage = stampLanguage,
        )
    }

    /**
     * The watermark overlay block: a translucent rounded card anchored at the bottom of the canvas
     * with a map thumbnail, bold white title, address, yellow coordinates, date and a blue "Note:"
     * line, plus a label pill above its right edge. Sizes follow a reference width so the card
     * scales with the canvas.
     *
     * Uses [StaticLayout] clamped to one line with ellipsis so text never collides.
     */
    fun drawStampOverlayOnCanvas(
        canvas: Canvas,
        width: Int,
        height: Int,
        telemetry: SensorTelemetry,
        aiResult: InspectionResult? = null,
        customLabel: String = "indiGPS",
        customLogoBitmap: Bitmap? = null,
        userCustomText: String = "",
        stampLanguage: AppLanguage = AppLanguage.ENGLISH,
        mapThumbnail: Bitmap? = null,
    ) {
        // An empty canvas has nothing to lay out, and a zero size would make the scale math below
        // meaningless.
        if (width <= 0 || height <= 0) return

        // Reference width scaling so the card stays relative to the canvas width.
        // In landscape the height is used instead so the card stays proportional.
        val refW = if (width > height) height * 1.15f else width.toFloat()
        // Sizes are designed at a 1080 px reference and multiplied by scale, clamped to 0.45..3.0.
        // Example: a 1080×1920 portrait gives scale 1.0. A 1920×1080 landscape uses 1080 × 1.15 =
        // 1242, giving scale 1.15. A 4000 px wide portrait would give 3.7, clamped to 3.0.
        val scale = (refW / 1080f).coerceIn(0.45f, 3.0f)
        val edgeMargin = 34f * scale
        val pillAdvance = 17f * scale
        val cardPadding = 28f * scale // inner card padding
        val gap = 31f * scale
        val radius = 50f * scale

        // The floors keep the card and text widths positive on tiny canvases, even if that means
        // the card is wider than the space between the margins.
        val availW = (width - edgeMargin * 2).coerceAtLeast(220f)
        val innerW = (availW - cardPadding * 2).coerceAtLeast(180f)

        // When present, the user's text is drawn as a separate caption near the top of the canvas
        // before the card, in addition to being used as the note body.
        if (userCustomText.isNotBlank()) {
            drawUserTextAnnotation(canvas, width, userCustomText.trim(), scale)
        }

        // Example at scale 1 on 1080×1920: availW = 1012 and innerW = 956. mapSize = min(240,
        // 267.7) = 240, which is under the height cap of 480. textW = 956 − 240 − 31 = 685.
        val mapSize = min(240f * scale, innerW * 0.28f).coerceAtMost(height * 0.25f)
        val textW = (innerW - mapSize - gap).toInt().coerceAtLeast(100)

        // Smaller type for more compact rows.
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 36f * scale
            typeface = boldSans
        }
        val addrPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(224, 241, 245, 249)
            textSize = 26.5f * scale
            typeface = normalSans
        }
        val valuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // Coordinates use a monospaced face so each digit takes the same width.
            color = Color.rgb(250, 204, 21)
            textSize = 26.5f * scale
            typeface = semiBoldMono
        }
        val metaPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(204, 241, 245, 249)
            textSize = 26.5f * scale
            typeface = normalSans
        }
        val notePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(240, 255, 255, 255)
            textSize = 26.5f * scale
            typeface = normalSans
        }

        // All labels, prefixes and the date locale come from the stamp language, which can differ
        // from the app's UI language.
        val strings = AppLocalization.getStampStrings(stampLanguage)
        val displayLabel = AppLocalization.resolveDisplayLabel(customLabel, stampLanguage)
        // Live values.
        val title = telemetry.cardTitleLocalized(strings.scanningGpsMessage)
        val address = telemetry.cardAddressLocalized(strings.waitingForFixMessage)
        val coords = telemetry.cardLatLongLocalized(strings.latPrefix, strings.lonPrefix)
        val dateTime = telemetry.cardDateTimeForLocale(strings.dateTimeLocale)
        val aiSceneDescription = aiResult?.sceneDescription
        // Note body precedence: trimmed user text first, then a non-blank scene description from
        // the inspection result, then the localized default note for the label.
        val noteBody = when {
            userCustomText.isNotBlank() -> userCustomText.trim()
            aiSceneDescription != null && aiSceneDescription.isNotBlank() -> aiSceneDescription
            else -> AppLocalization.resolveDefaultWatermarkNote(customLabel, stampLanguage)
        }
        // Only the "Note:" prefix gets the blue colour and bold style; the body that follows uses
        // notePaint's colour.
        val noteDraw = SpannableStringBuilder().apply {
            val noteLabel = "${strings.notePrefix}: "
            append(noteLabel)
            setSpan(ForegroundColorSpan(Color.rgb(74, 163, 255)), 0, noteLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, noteLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(noteBody)
        }

        // Every row is limited to one line and ellipsized at textW, so the height of each row is
        // one line regardless of text length.
        val titleLayout = buildStaticLayout(title, titlePaint, textW, 1)
        val addrLayout = buildStaticLayout(address, addrPaint, textW, 1)
        val coordsLayout = buildStaticLayout(coords, valuePaint, textW, 1)
        val timeLayout = buildStaticLayout(dateTime, metaPaint, textW, 1)
        val noteLayout = buildStaticLayout(noteDraw, notePaint, textW, 1)

        // Tighter vertical rhythm while keeping Note visible at the bottom of the card.
        val gapTitleAddr = 7f * scale
        val gapAddrCoords = 11f * scale
        val gapCoordsTime = 8f * scale
        val gapTimeNote = 12f * scale
        val dividerW = 1.8f * scale
        val gapAfterDivider = 10f * scale

        // leftH is the stacked height above the note: four rows, their gaps, the divider and the
        // gap after it. rightH adds the note row, giving the whole text column.
        val leftH = titleLayout.height + gapTitleAddr + addrLayout.height + gapAddrCoords +
            coordsLayout.height + gapCoordsTime + timeLayout.height + gapTimeNote +
            dividerW + gapAfterDivider
        val rightH = noteLayout.height + leftH
        // The card is tall enough for the taller of the map square and the text column.
        val contentH = max(mapSize, rightH)

        val boxHeight = contentH + cardPadding * 2
        val left = edgeMargin
        val right = width - edgeMargin
        // The card stays anchored at the bottom; the label pill sits above it as a separate badge.
        val bottom = height - edgeMargin
        // The card is anchored at the bottom margin and grows upward as its content gets taller.
        val top = bottom - boxHeight
        val boxR = RectF(left, top, right, bottom)

        // The pill's bottom sits pillAdvance above the card top, with its right edge aligned to
        // the card's right edge.
        val topRightLabelBottom = top - pillAdvance
        drawTopRightBadgePill(canvas, right, topRightLabelBottom, scale, displayLabel, customLogoBitmap, semiBoldSans)

        // Vertical gradient from the card's top to its bottom; CLAMP holds the end colours outside
        // that span.
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, boxR.top, 0f, boxR.bottom,
                Color.argb(173, 29, 37, 28),   // uses 0x1D251C 68%
                Color.argb(201, 17, 22, 18),   // uses 0x111612 79%
                Shader.TileMode.CLAMP
            )
            style = Paint.Style.FILL
        }
        // Fill and border share the same rect and radius, so the stroke traces the filled shape's
        // edge.
        canvas.drawRoundRect(boxR, radius, radius, boxPaint)
        val boxBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(71, 255, 255, 255)
            style = Paint.Style.STROKE
            strokeWidth = 2.6f * scale
        }
        canvas.drawRoundRect(boxR, radius, radius, boxBorderPaint)

        val mapLeft = left + cardPadding
        // The map square is vertically centred in the card, so extra height on either side stays
        // balanced.
        val mapTop = boxR.centerY() - mapSize / 2f
        val mapR = RectF(mapLeft, mapTop, mapLeft + mapSize, mapTop + mapSize)
        drawSatelliteMapThumbnail(canvas, mapR, mapThumbnail, scale)

        // The text column is also centred on the card, so when the map is taller the text floats
        // in the middle.
        var curTop = boxR.centerY() - rightH / 2f
        val rightLeft = mapR.right + gap
        drawLayoutAt(canvas, titleLayout, rightLeft, curTop)
        curTop += titleLayout.height + gapTitleAddr
        drawLayoutAt(canvas, addrLayout, rightLeft, curTop)
        curTop += addrLayout.height + gapAddrCoords
        drawLayoutAt(canvas, coordsLayout, rightLeft, curTop)
        curTop += coordsLayout.height + gapCoordsTime
        drawLayoutAt(canvas, timeLayout, rightLeft, curTop)
        curTop += timeLayout.height + gapTimeNote

        val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(46, 255, 255, 255)
            strokeWidth = dividerW
        }
        // The line sits in the middle of its dividerW band and runs from the text column's left
        // edge to the card's inner right padding.
        canvas.drawLine(rightLeft, curTop + dividerW / 2f, right - cardPadding, curTop + dividerW / 2f, divider)
        curTop += dividerW + gapAfterDivider

        // The note is drawn last, below the divider, at the position reached after all earlier
        // rows.
        drawLayoutAt(canvas, noteLayout, rightLeft, curTop)
    }

    private fun drawUserTextAnnotation(
        canvas: Canvas,
        width: Int,
        text: String,
        scale: Float
    ) {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 28f * scale
            typeface = boldSans
            setShadowLayer(4f * scale, 0f, 2f * scale, Color.BLACK)
        }
        // Wrap width is 84% of the canvas, floored at 100 px, with at most two centred lines.
        val maxW = (width * 0.84f).toInt().coerceAtLeast(100)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxW)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()

        // The pill is sized to the widest laid-out line rather than the wrap width; the fallback
        // covers a layout that reports no lines.
        val actualWidth = (0 until layout.lineCount).maxOfOrNull { layout.getLineWidth(it) } ?: maxW.toFloat()
        val w = actualWidth + 44f * scale // Padding
        val h = layout.height + 24f * scale // Padding
        // Centres the pill on the canvas with 22·scale of padding on each side of the widest line,
        // and 12·scale above and below the text.
        val left = (width - actualWidth) / 2f - 22f * scale
        val top = 40f * scale
        val right = left + w
        val bottom = top + h

        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(165, 10, 14, 23)
        }
        canvas.drawRoundRect(RectF(left, top, right, bottom), 12f * scale, 12f * scale, pillPaint)

        canvas.save()
        // The layout box of width maxW is centred on the canvas. With ALIGN_CENTER its lines are
        // centred inside that box, so they line up with the pill centred on the canvas.
        canvas.translate((width - maxW) / 2f, top + 12f * scale)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Applies the editor's rotation, flip, filter and text overlay to [source] on the default
     * dispatcher and returns the rendered bitmap.
     */
    suspend fun renderEditedPhoto(
        source: Bitmap,
        rotationDegrees: Int,
        flipHorizontal: Boolean,
        filter: PhotoFilterPreset,
        overlayText: String,
        overlayTextColor: Int,
        overlayTextPositionIndex: Int,
        overlayTextScale: Float,
    ): Bitmap? = withContext(Dispatchers.Default) {
        // Forwards the editor settings and this engine to the background renderer on
        // Dispatchers.Default.
        renderEditedPhotoInBackground(
            source = source,
            rotationDegrees = rotationDegrees,
            flipHorizontal = flipHorizontal,
            filter = filter,
            overlayText = overlayText,
            overlayTextPositionIndex = overlayTextPositionIndex,
            overlayTextColor = overlayTextColor,
            overlayTextScale = overlayTextScale,
            engine = this@WatermarkEngine,
        )
    }

    // ── Layout helpers ──────────────────────────────────────────────────────

    /** Builds an uncached layout, ellipsized after [maxLines] lines. */
    private fun buildStaticLayout(
        text: CharSequence,
        paint: TextPaint,
        widthPx: Int,
        maxLines: Int,
    ): StaticLayout {
        // Slight extra line spacing.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(2f, 1.04f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * StaticLayout always draws at the origin, so the canvas is translated to (x, y) and restored
     * so later draws are unaffected.
     */
    private fun drawLayoutAt(canvas: Canvas, layout: StaticLayout, x: Float, y: Float) {
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws the top-right brand/custom label pill. The bottom edge stays fixed while the pill grows
     * leftwards from the right side, including when the label is very long.
     */
    private fun drawTopRightBadgePill(
        canvas: Canvas,
        rightEdge: Float,
        bottomEdge: Float,
        scale: Float,
        label: String,
        logoBitmap: Bitmap?,
        typeface: Typeface
    ) {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 31f * scale
            this.typeface = typeface
        }

        val logoSize = 50f * scale
        val innerPaddingH = 25f * scale
        val innerPaddingV = 12.5f * scale
        val logoTextGap = 17f * scale
        // Width depends on the measured label, so the pill fits its text exactly. Example at scale
        // 1: 25 + 50 + 17 + text + 25 gives 117 px plus the text width, and the height is 50 +
        // 12.5 × 2 = 75 with a 37.5 corner radius, making a full capsule.
        val textW = textPaint.measureText(label)
        val pillWidth = innerPaddingH * 2f + logoSize + logoTextGap + textW
        val pillHeight = logoSize + innerPaddingV * 2f
        val radius = pillHeight / 2f

        // Right and bottom are fixed inputs, so a longer label extends the pill to the left only.
        val pillRect = RectF(
            rightEdge - pillWidth,
            bottomEdge - pillHeight,
            rightEdge,
            bottomEdge
        )

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(191, 14, 18, 24)
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(pillRect, radius, radius, bgPaint)

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(61, 255, 255, 255)
            style = Paint.Style.STROKE
            strokeWidth = 2.6f * scale
        }
        canvas.drawRoundRect(pillRect, radius, radius, borderPaint)

        val logoLeft = pillRect.left + innerPaddingH
        val logoTop = pillRect.top + innerPaddingV
        val logoRect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)

        // A custom logo wins over the lazily decoded default. A recycled bitmap cannot be drawn,
        // so it is skipped in favour of the drawn fallback.
        val effectiveLogo = logoBitmap ?: defaultAppLogoBitmap
        if (effectiveLogo != null && !effectiveLogo.isRecycled) {
            val clipPath = Path().apply {
                addCircle(logoRect.centerX(), logoRect.centerY(), logoSize / 2f, Path.Direction.CW)
            }
            val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // A centred square from the logo is scaled into the logo square and clipped to a
            // circle, so non-square logos are cropped rather than stretched.
            val srcRect = centerCropRect(effectiveLogo.width, effectiveLogo.height)
            canvas.save()
            canvas.clipPath(clipPath)
            canvas.drawBitmap(effectiveLogo, srcRect, logoRect, logoPaint)
            canvas.restore()
        } else {
            // Fallback mark: a filled circle with a white pin whose hole uses the circle's colour,
            // so it reads as a cut-out.
            val indiGpsBlueColor = Color.rgb(46, 139, 255)
            val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = indiGpsBlueColor
                style = Paint.Style.FILL
            }
            canvas.drawCircle(logoRect.centerX(), logoRect.centerY(), logoSize / 2f, circlePaint)
            drawLocationPinIcon(
                canvas = canvas,
                cx = logoRect.centerX(),
                cy = logoRect.centerY(),
                pinHeight = logoSize * 0.56f,
                fillColor = Color.WHITE,
                holeColor = indiGpsBlueColor
            )
        }

        // Putting the baseline at centerY − (descent + ascent) / 2 centres the text's
        // ascent-to-descent box on the pill's vertical centre; ascent is negative, so this moves
        // the baseline down.
        val textY = pillRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(label, logoLeft + logoSize + logoTextGap, textY, textPaint)
    }

    private fun centerCropRect(w: Int, h: Int): Rect {
        // Largest centred square inside w×h. Example: 300×200 gives side 200, left 50, top 0, so
        // Rect(50, 0, 250, 200).
        val side = min(w, h)
        val left = (w - side) / 2
        val top = (h - side) / 2
        return Rect(left, top, left + side, top + side)
    }

    /**
     * Map thumbnail. Draws [mapBitmap] centre-cropped when available, otherwise an illustrated
     * satellite placeholder. Then adds the border, the red location pin (upright) at the centre
     * and the "SAT" badge.
     */
    private fun drawSatelliteMapThumbnail(
        canvas: Canvas,
        rect: RectF,
        mapBitmap: Bitmap?,
        scale: Float,
    ) {
        // The content is clipped to a rounded square so the map or placeholder picks up the corner
        // radius.
        val radius = 34f * scale
        val clipPath = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clipPath)

        if (mapBitmap != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Centre-crop the bitmap to fill the rect without distortion.
            val srcRect = centerCropRect(mapBitmap.width, mapBitmap.height)
            canvas.drawBitmap(mapBitmap, srcRect, rect, paint)
        } else {
            // Solid forest-green background (#1F2B21).
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1F2B21") }
            canvas.drawRect(rect, bgPaint)

            // Deterministic "terrain" blobs for a satellite feel (identical every frame).
            val terrain1 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2E4332") }
            val terrain2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#364F38") }
            canvas.drawCircle(rect.left + rect.width() * 0.28f, rect.top + rect.height() * 0.35f, rect.width() * 0.28f, terrain1)
            canvas.drawCircle(rect.left + rect.width() * 0.75f, rect.top + rect.height() * 0.68f, rect.width() * 0.24f, terrain2)

            val blobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(204, 255, 255, 255) }
            // blobPaint.apply sets strokeWidth on the same paint for both calls, and the two lines
            // cross corner to corner as an X over the placeholder.
            canvas.drawLine(rect.left + rect.width() * 0.1f, rect.top + rect.height() * 0.12f, rect.left + rect.width() * 0.9f, rect.top + rect.height() * 0.88f, blobPaint.apply { strokeWidth = 5f * scale })
            canvas.drawLine(rect.left + rect.width() * 0.9f, rect.top + rect.height() * 0.14f, rect.left + rect.width() * 0.12f, rect.top + rect.height() * 0.86f, blobPaint.apply { strokeWidth = 5f * scale })
        }

        // The clip is released before the border is drawn, so the stroke is not cut in half at the
        // rounded edge.
        canvas.restore()

        // Thick Map Border
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(82, 255, 255, 255)
            style = Paint.Style.STROKE
            strokeWidth = 2.6f * scale
        }
        // After the border, the pin is drawn at the map centre. Because drawLocationPinIcon
        // centres the whole pin height on the given point, its tip lands 34·scale below the
        // centre. The SAT badge is drawn last, on top.
        canvas.drawRoundRect(rect, radius, radius, borderPaint)

        // Red location pin at the centre (upright, drop shadow).
        drawLocationPinIcon(canvas, rect.centerX(), rect.centerY(), 68f * scale, Color.rgb(239, 68, 68), Color.rgb(127, 29, 29), true, scale)

        // Fake "SAT" badge overlay at bottom left inside the map block
        drawSatBadge(canvas, rect, scale)
    }

    /**
     * Small fixed "SAT" label in a dark rounded box at the map's bottom-left corner, inset by
     * badgeMargin.
     */
    private fun drawSatBadge(canvas: Canvas, mapRect: RectF, scale: Float) {
        val satLabel = "SAT"
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 22f * scale
            typeface = boldMono
        }
        val badgePaddingH = 14f * scale
        val badgePaddingV = 5.5f * scale
        val badgeMargin = 14f * scale

        val textWidth = labelPaint.measureText(satLabel)
        // Height comes from the font's ascent-to-descent span, so the box fits any glyph of the
        // face and not just these three letters.
        val textHeight = labelPaint.fontMetrics.descent - labelPaint.fontMetrics.ascent
        val badgeWidth = textWidth + badgePaddingH * 2
        val badgeHeight = textHeight + badgePaddingV * 2

        val badgeLeft = mapRect.left + badgeMargin
        // The badge is measured up from the map's bottom edge so it stays inside the map whatever
        // its size.
        val badgeTop = mapRect.bottom - badgeMargin - badgeHeight
        val badgeRight = badgeLeft + badgeWidth
        val badgeBottom = badgeTop + badgeHeight

        val badgeRect = RectF(badgeLeft, badgeTop, badgeRight, badgeBottom)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(217, 10, 13, 18)
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(badgeRect, 14f * scale, 14f * scale, bgPaint)

        // Same baseline-centring formula as the label pill, so the text sits in the badge's
        // vertical middle.
        val textY = badgeRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
        canvas.drawText(satLabel, badgeRect.left + badgePaddingH, textY, labelPaint)
    }

    /**
     * Classic map location-pin: teardrop with a round head, tip at the anchor. [drawDropShadow] adds a
     * soft grounding ellipse (used on the small map thumbnail). [scale] keeps the shadow proportional.
     */
    private fun drawLocationPinIcon(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        pinHeight: Float,
        fillColor: Int,
        holeColor: Int,
        drawDropShadow: Boolean = false,
        scale: Float = 1f,
    ) {
        // (cx, cy) is the centre of the pin's full height, and the tip is at cy + pinHeight/2.
        // Example: pinHeight 100 gives r = 36, top = cy − 50, head centre = cy − 14, tip = cy +
        // 50, and hole radius 36 × 0.37 = 13.32.
        val r = pinHeight * 0.36f
        val top = cy - pinHeight / 2f
        val bottom = cy + pinHeight / 2f
        val headCY = top + r

        if (drawDropShadow) {
            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(105, 0, 0, 0)
            }
            // The shadow is a flat oval centred on the tip, 1.3·r wide and 7·scale tall, drawn
            // first so the pin covers its upper half.
            canvas.drawOval(RectF(cx - r * 0.65f, bottom - 3.5f * scale, cx + r * 0.65f, bottom + 3.5f * scale), shadowPaint)
        }

        // The outline starts at the tip and curves up to the head's leftmost point. The arc from
        // 180° sweeping 180° passes over the top to the rightmost point, and the mirrored curve
        // returns to the tip.
        val pinPath = Path().apply {
            moveTo(cx, bottom)
            cubicTo(cx - r * 0.58f, bottom - r * 0.62f, cx - r, headCY + r * 0.42f, cx - r, headCY)
            arcTo(RectF(cx - r, headCY - r, cx + r, headCY + r), 180f, 180f, false)
            cubicTo(cx + r, headCY + r * 0.42f, cx + r * 0.58f, bottom - r * 0.62f, cx, bottom)
            close()
        }

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            style = Paint.Style.FILL
        }
        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = holeColor
            style = Paint.Style.FILL
        }

        canvas.drawPath(pinPath, fillPaint)
        // The hole is a smaller circle at the head centre painted over the fill rather than cut
        // out, so holeColor must match whatever should show through.
        canvas.drawCircle(cx, headCY, r * 0.37f, holePaint)
    }

    /**
     * Compresses the final watermarked bitmap directly to JPEG bytes.
     */
    suspend fun compressToJpegBytes(bitmap: Bitmap, jpegQuality: Int = 92): ByteArray =
        withContext(Dispatchers.Default) {
            // Runs the encoding on Dispatchers.Default, since JPEG compression is CPU-bound.
            compressToJpegBytesInBackground(bitmap, jpegQuality)
        }

    /**
     * Writes the JPEG bytes unchanged to the app's internal "inspections" folder, so no
     * re-compression is applied.
     */
    suspend fun saveJpegBytesToInternalStorage(
        jpegBytes: ByteArray,
        filename: String
    ): File = withContext(Dispatchers.IO) {
        // Files live under filesDir/inspections; mkdirs creates the folder on first use.
        val inspectionsDir = File(context.filesDir, "inspections")
        if (!inspectionsDir.exists()) inspectionsDir.mkdirs()
        val targetFile = File(inspectionsDir, filename)

        // FileOutputStream truncates any existing file with the same name, and use closes the
        // stream even when write throws; the exception still reaches the caller.
        FileOutputStream(targetFile).use { stream ->
            stream.write(jpegBytes)
        }
        targetFile
    }

    /**
     * Exports the JPEG bytes unchanged to the device gallery.
     */
    suspend fun exportJpegBytesToGallery(
        jpegBytes: ByteArray,
        title: String = "IMG"
    ): Uri? = withContext(Dispatchers.IO) {
        // Forwards the title, this engine and the bytes to the gallery exporter on the IO
        // dispatcher.
        exportJpegBytesToGalleryInBackground(title, this@WatermarkEngine, jpegBytes)
    }

    /**
     * Saves the watermarked bitmap to internal application storage via background IO dispatcher.
     */
    suspend fun saveBitmapToInternalStorage(
        bitmap: Bitmap,
        filename: String,
        jpegQuality: Int = 92
    ): File = withContext(Dispatchers.IO) {
        // Same inspections folder and overwrite behaviour as the byte-saving variant, but the
        // bitmap is encoded here.
        val inspectionsDir = File(context.filesDir, "inspections")
        if (!inspectionsDir.exists()) inspectionsDir.mkdirs()
        val targetFile = File(inspectionsDir, filename)

        // Quality is clamped to 50..100 before encoding. Example: 30 becomes 50, and 120 becomes
        // 100.
        FileOutputStream(targetFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 100), stream)
        }
        targetFile
    }

    /**
     * Exports the bitmap as a JPEG to the device gallery.
     */
    suspend fun exportBitmapToGallery(
        bitmap: Bitmap,
        title: String = "IMG",
        jpegQuality: Int = 95
    ): Uri? = withContext(Dispatchers.IO) {
        // Forwards the bitmap, title and requested quality to the gallery exporter on the IO
        // dispatcher.
        exportBitmapToGalleryInBackground(title, this@WatermarkEngine, bitmap, jpegQuality)
    }

    /**
     * Publishes a local video file to the device gallery and returns its content URI.
     */
    suspend fun exportVideoFileToGallery(
        localVideoFile: File,
        displayName: String = localVideoFile.name
    ): Uri? = withContext(Dispatchers.IO) {
        // The display name defaults to the local file's name; the exporter runs on the IO
        // dispatcher.
        exportVideoFileToGalleryInBackground(localVideoFile, this@WatermarkEngine, displayName)
    }
}
