/*
 * Shows a full-screen splash that loads a boot animation (a JSON manifest, WebP layers and two
 * fonts) off the main thread, then plays it frame by frame onto a native Android canvas. The
 * composable owns the state: loadBootAssets fills assets, a frame loop advances elapsedSec up to
 * BOOT_END_SEC, and then onDismiss runs; if loading fails, onDismiss runs at once. renderBootFrame
 * fits a 1080x1920 virtual scene into the canvas and adds BOOT_OFFSET_SEC to the clock, so the
 * logo, word and camera drawers see scene times from 2.85 to 5.8. Each drawer turns fixed time
 * windows into eased progress values. Every drawer reuses the paints, paths and rect held in one
 * BootRendererState, so each one sets colour and alpha right before it draws.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.example.R
import java.io.BufferedReader
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Length of the frame clock in seconds; with the offset, the scene ends at 2.85 + 2.95 = 5.8,
 * after the last window (the badge, ending at 5.15) has finished, so the final frame is fully
 * settled.
 */
private const val BOOT_END_SEC = 2.95f
/**
 * Scene time starts here rather than at zero; the logo only appears from 2.9, so the first few
 * frames show just the background.
 */
private const val BOOT_OFFSET_SEC = 2.85f
/**
 * Maps manifest layer coordinates into the virtual scene as LOGO_OX + x * LOGO_SCALE; with the
 * default cx of 1021.5 the logo centre lands at about -154.28 + 694.62 = 540.34, the horizontal
 * middle of the 1080-wide scene.
 */
private const val LOGO_OX = -154.28003f
private const val LOGO_OY = 211.91998f
private const val LOGO_SCALE = 0.68f
private const val POST_COMPLETE_HOLD_MS = 120L
private const val REDUCED_MOTION_HOLD_MS = 700L
private const val VIRTUAL_HEIGHT = 1920f
private const val VIRTUAL_WIDTH = 1080f
/**
 * The same kind of mapping, applied to the word layers L0 to L6.
 */
private const val WORDS_OX = 60.130005f
private const val WORDS_OY = 549.76f
private const val WORDS_SCALE = 0.47f

/**
 * Fills the overlay before the assets finish loading; after that, the canvas paints the manifest
 * colour over it.
 */
private val DefaultBootBackdropColor = androidx.compose.ui.graphics.Color(0xFF141C2F)
internal val PulseColorInt = Color.parseColor("#FF9A3C")
private val FocusLockColorInt = Color.parseColor("#7FE0A8")
private val TaglineColorInt = Color.parseColor("#9FB0CC")
/**
 * The badge stripes are drawn left to right in this order.
 */
private val TricolorInts = intArrayOf(Color.parseColor("#FF9933"), Color.WHITE, Color.parseColor("#138808"))

@Composable
fun IndiGpsSplashOverlay(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The loading effect is keyed only on context and runs for seconds, so reading through this
    // state makes it call the newest onDismiss rather than the one captured at launch.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // The content stays composed while visible or while fading out, and leaves composition when
    // the exit ends; that cancels the effect and triggers the recycle below. The overlay never
    // hides itself; the caller must flip visible from onDismiss.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        exit = fadeOut(animationSpec = tween(220, easing = FastOutSlowInEasing), targetAlpha = 0f),
    ) {
        val context = LocalContext.current
        val splashDescription = stringResource(R.string.store_title) + " — " +
            stringResource(R.string.splash_badge_text)
        // Stays null until loading succeeds; the canvas is only composed once it is set.
        var assets by remember { mutableStateOf<BootAnimationAssets?>(null) }
        // Read inside the Canvas draw lambda, so each write invalidates only the drawing, once per
        // frame.
        var elapsedSec by remember { mutableFloatStateOf(0f) }
        // Kept across recompositions so the same paints and paths are reused on every frame.
        val rendererState = remember { BootRendererState() }

        LaunchedEffect(context) {
            val loadedAssets = withContext(Dispatchers.IO) { loadBootAssets(context) }
            if (loadedAssets == null) {
                currentOnDismiss.value.invoke()
                return@LaunchedEffect
            }
            assets = loadedAssets
            // With animations disabled, show the final frame briefly and dismiss.
            if (isReducedMotionEnabled(context)) {
                elapsedSec = BOOT_END_SEC
                delay(REDUCED_MOTION_HOLD_MS)
                currentOnDismiss.value.invoke()
                return@LaunchedEffect
            }

            // -1 marks "no frame yet"; the first frame's timestamp becomes time zero. For example,
            // a frame 1.5e9 ns later gives 1.5 s, and anything past 2.95 s is clamped.
            var startNanos = -1L
            while (true) {
                val frameSec = withFrameNanos { nanos ->
                    if (startNanos < 0L) startNanos = nanos
                    min(BOOT_END_SEC, ((nanos - startNanos) / 1_000_000_000f))
                }
                elapsedSec = frameSec
                // Because of the min clamp, the last frame equals BOOT_END_SEC exactly, so this
                // test ends the loop on that frame.
                if (frameSec >= BOOT_END_SEC) break
            }
            delay(POST_COMPLETE_HOLD_MS)
            currentOnDismiss.value.invoke()
        }

        // Keyed on assets, so when they change from null to loaded, the earlier dispose sees null.
        // Leaving composition recycles the loaded bitmaps, which is why the drawers check
        // isRecycled.
        DisposableEffect(assets) {
            val loaded = assets
            onDispose { loaded?.recycle() }
        }

        // The empty click handler with no indication swallows taps so they do not reach the UI
        // underneath.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DefaultBootBackdropColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {}
                )
                .semantics {
                    // Gives the otherwise drawn-only overlay a spoken label built from two string
                    // resources.
                    contentDescription = splashDescription
                }
                .testTag("indigps_splash_overlay"),
            contentAlignment = Alignment.TopStart,
        ) {
            val loadedAssets = assets
            if (loadedAssets != null) {
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("boot_animation_canvas")
                ) {
                    // Draws straight onto the platform Canvas, reusing the composable's size each
                    // frame.
                    renderBootFrame(
                        canvas = drawContext.canvas.nativeCanvas,
                        width = size.width,
                        height = size.height,
                        t = elapsedSec,
                        assets = loadedAssets,
                        state = rendererState,
                    )
                }
            }
        }
    }
}

/**
 * coroutineScope allows parallel decoding below; a failed child fails the whole scope, so
 * runCatching sits outside it. Any throw, including a missing manifest, bad JSON or an
 * undecodable layer, is turned into null.
 */
private suspend fun loadBootAssets(context: Context): BootAnimationAssets? = runCatching {
    coroutineScope {
        val assetManager = context.assets
        val manifest = assetManager.open("boot/manifest.json").bufferedReader().use(BufferedReader::readText)
        val json = JSONObject(manifest)
        // If the bg value cannot be parsed, parseColor throws and the whole load becomes null.
        val bgColorInt = Color.parseColor(json.optString("bg", "#141c2f"))
        // cx and cy give the logo centre in layer coordinates; it is the pivot for pulses, the
        // sweep clip and layer transforms.
        val cx = json.optDouble("cx", 1021.5).toFloat()
        val cy = json.optDouble("cy", 689.5).toFloat()
        // The layers object and each layer's x and y are required; getJSONObject and getDouble
        // throw when they are missing.
        val layersJson = json.getJSONObject("layers")
        val specs = buildList {
            val keys = layersJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val spec = layersJson.getJSONObject(key)
                add(Triple(key, spec.getDouble("x").toFloat(), spec.getDouble("y").toFloat()))
            }
        }

        // A missing font falls back to a system sans-serif face instead of failing the load.
        val fontMediumDeferred = async(Dispatchers.IO) {
            runCatching { Typeface.createFromAsset(assetManager, "boot/font_500.otf") }
                .getOrDefault(Typeface.SANS_SERIF)
        }
        val fontExtraBoldDeferred = async(Dispatchers.IO) {
            runCatching { Typeface.createFromAsset(assetManager, "boot/font_800.otf") }
                .getOrElse { Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
        }
        // Each layer is decoded in its own child. inScaled = false keeps the bitmap at its source
        // pixel size regardless of screen density, so LOGO_SCALE and WORDS_SCALE apply to real
        // source pixels.
        val layerDeferreds = specs.map { (key, x, y) ->
            async(Dispatchers.IO) {
                val options = BitmapFactory.Options().apply { inScaled = false }
                val bitmap = assetManager.open("boot/$key.webp").use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                } ?: error("Failed to decode boot layer $key.webp")
                key to BootLayerSpec(x = x, y = y, bitmap = bitmap)
            }
        }
        // The HashMap is presized to the layer count; keys stay unique because they come from JSON
        // object keys.
        val layers = layerDeferreds.awaitAll().toMap(HashMap(layerDeferreds.size))
        BootAnimationAssets(
            bgColorInt = bgColorInt,
            cx = cx,
            cy = cy,
            layers = layers,
            fontMedium = fontMediumDeferred.await(),
            fontExtraBold = fontExtraBoldDeferred.await(),
        )
    }
}.getOrNull()

/**
 * Reduced motion means the animator duration scale is exactly 0; a missing setting counts as 1,
 * and any exception counts as not reduced.
 */
private fun isReducedMotionEnabled(context: Context): Boolean = runCatching {
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f
}.getOrDefault(false)

private fun clamp01(value: Float): Float = value.coerceIn(0f, 1f)

/**
 * Linear position of t inside [start, end], clamped; for example, t = 3.5 with a window of 3.05 to
 * 3.8 gives 0.45 / 0.75 = 0.6.
 */
private fun progress(t: Float, start: Float, end: Float): Float {
    return clamp01((t - start) / (end - start))
}

/**
 * Fast start, slow finish; 0.5 maps to 1 - 0.125 = 0.875.
 */
private fun easeOutCubic(t: Float): Float = 1f - (1f - t).toDouble().pow(3.0).toFloat()

/**
 * Slow at both ends; 0.25 maps to 0.0625 and 0.75 maps to 1 - 0.125 / 2 = 0.9375.
 */
private fun easeInOutCubic(t: Float): Float = if (t < 0.5f) {
    4f * t * t * t
} else {
    1f - (-2f * t + 2f).toDouble().pow(3.0).toFloat() / 2f
}

/**
 * Overshoots past 1 before settling; 0 maps to 1 - 2.7 + 1.7 = 0, and 0.8 maps to about 1.046.
 */
private fun easeOutBack(t: Float): Float {
    val c1 = 1.7f
    val c3 = c1 + 1f
    return 1f + c3 * (t - 1f).toDouble().pow(3.0).toFloat() + c1 * (t - 1f).toDouble().pow(2.0).toFloat()
}

/**
 * Converts 0 to 1 opacity into a paint alpha from 0 to 255; for example, 0.55 gives 140.
 */
private fun alphaByte(alpha: Float): Int = (clamp01(alpha) * 255f).roundToInt()

private fun renderBootFrame(
    canvas: Canvas,
    width: Float,
    height: Float,
    t: Float,
    assets: BootAnimationAssets,
    state: BootRendererState,
) {
    state.bgPaint.color = assets.bgColorInt
    canvas.drawRect(0f, 0f, width, height, state.bgPaint)

    // Fit the virtual scene into the canvas, centred.
    val scale = min(width / VIRTUAL_WIDTH, height / VIRTUAL_HEIGHT)
    // A zero-sized canvas draws only the background.
    if (scale <= 0f) return
    val offsetX = (width - VIRTUAL_WIDTH * scale) / 2f
    val offsetY = (height - VIRTUAL_HEIGHT * scale) / 2f

    canvas.save()
    canvas.translate(offsetX, offsetY)
    canvas.scale(scale, scale)

    val sceneTime = BOOT_OFFSET_SEC + t
    drawLogo(canvas, sceneTime, assets, state)
    drawWords(canvas, sceneTime, assets, state)
    drawCamera(canvas, sceneTime, state)

    canvas.restore()
}

private fun drawLogo(
    canvas: Canvas,
    t: Float,
    assets: BootAnimationAssets,
    state: BootRendererState,
) {
    // Nothing of the logo appears before scene time 2.9.
    if (t < 2.9f) return

    val cx = LOGO_OX + assets.cx * LOGO_SCALE
    val cy = LOGO_OY + assets.cy * LOGO_SCALE

    // Three rings start 0.22 s apart and each lasts 1.05 s; at pulse 0.5, the radius is 300 and
    // the alpha is 70.
    for (index in 0..2) {
        val pulse = progress(t, 3.05f + index * 0.22f, 4.1f + index * 0.22f)
        if (pulse > 0f && pulse < 1f) {
            state.pulsePaint.alpha = alphaByte((1f - pulse) * 0.55f)
            val radius = 40f + 520f * pulse
            canvas.drawCircle(cx, cy, radius, state.pulsePaint)
        }
    }

    // 0.7π radians, so the ring reveal begins at 126 degrees.
    val sweepStart = 0.7 * PI
    // Grows to 82% of a full turn by 3.8; after that, the added 1 lifts it past 1, which skips the
    // clip and shows the whole ring.
    val orbSweep = easeInOutCubic(progress(t, 3.05f, 3.8f)) * 0.82f +
        if (t > 3.8f) 1f else 0f
    if (orbSweep > 0f) {
        canvas.save()
        // Reveal the ring through a growing pie-shaped clip.
        if (orbSweep < 1f) {
            val startDeg = Math.toDegrees(sweepStart).toFloat()
            val sweepDeg = orbSweep * 360f
            state.clipPath.reset()
            state.clipPath.moveTo(cx, cy)
            state.clipPath.arcTo(
                cx - 1200f,
                cy - 1200f,
                cx + 1200f,
                cy + 1200f,
                startDeg,
                sweepDeg,
                false,
            )
            state.clipPath.close()
            canvas.clipPath(state.clipPath)
        }
        drawLogoLayer(canvas, assets, state, "ring", cx, cy)
        canvas.restore()
    }

    // The pin starts 130 units below its place (positive y is down), rises as it fades in, and
    // settles at 3.85.
    val pinT = easeOutCubic(progress(t, 3.2f, 3.85f))
    val pinDy = (1f - pinT) * 130f
    drawLogoLayer(canvas, assets, state, "pin", cx, cy, alpha = pinT, dy = pinDy)

    // Both diamonds share one fade but spin in opposite directions: outer from -2.4 rad at 0.6
    // scale, inner from +3.6 rad at 0.4 scale, both ending at rest at full size.
    val diamondT = easeOutCubic(progress(t, 3.1f, 4.15f))
    drawLogoLayer(
        canvas,
        assets,
        state,
        "outer",
        cx,
        cy,
        alpha = diamondT,
        rotRad = -(1f - diamondT) * 2.4f,
        scale = 0.6f + 0.4f * diamondT,
    )
    drawLogoLayer(
        canvas,
        assets,
        state,
        "inner",
        cx,
        cy,
        alpha = diamondT,
        rotRad = (1f - diamondT) * 3.6f,
        scale = 0.4f + 0.6f * diamondT,
    )

    // Drawn last so it sits on top; it is fully opaque a third of the way through its window,
    // while easeOutBack makes it pop slightly past full size.
    val orbT = progress(t, 2.95f, 3.4f)
    drawLogoLayer(
        canvas,
        assets,
        state,
        "orb",
        cx,
        cy,
        alpha = clamp01(orbT * 3f),
        scale = max(0f, easeOutBack(orbT)),
    )
}

/**
 * Places a layer by its manifest x and y, then applies rotation and scale about (cx, cy). A
 * missing layer, a recycled bitmap, or zero alpha or scale draws nothing.
 */
private fun drawLogoLayer(
    canvas: Canvas,
    assets: BootAnimationAssets,
    state: BootRendererState,
    name: String,
    cx: Float,
    cy: Float,
    alpha: Float = 1f,
    rotRad: Float = 0f,
    scale: Float = 1f,
    dx: Float = 0f,
    dy: Float = 0f,
) {
    if (alpha <= 0f || scale <= 0f) return
    val spec = assets.layers[name] ?: return
    if (spec.bitmap.isRecycled) return

    val left = LOGO_OX + spec.x * LOGO_SCALE
    val top = LOGO_OY + spec.y * LOGO_SCALE
    val right = left + spec.bitmap.width * LOGO_SCALE
    val bottom = top + spec.bitmap.height * LOGO_SCALE
    state.dstRect.set(left, top, right, bottom)
    state.bitmapPaint.alpha = alphaByte(alpha)

    // Rotate and scale around the logo centre.
    canvas.save()
    // Translating to the pivot, transforming, then translating back rotates and scales about (cx,
    // cy). dx and dy are added only in the first translate, so the offset itself is not rotated or
    // scaled.
    canvas.translate(cx + dx, cy + dy)
    if (rotRad != 0f) {
        canvas.rotate(Math.toDegrees(rotRad.toDouble()).toFloat())
    }
    if (scale != 1f) {
        canvas.scale(scale, scale)
    }
    canvas.translate(-cx, -cy)
    canvas.drawBitmap(spec.bitmap, null, state.dstRect, state.bitmapPaint)
    canvas.restore()
}

private fun drawWords(
    canvas: Canvas,
    t: Float,
    assets: BootAnimationAssets,
    state: BootRendererState,
) {
    // Seven word layers, each starting 0.05 s after the previous one with a 0.45 s window, rise 50
    // units as they fade in; missing layers are skipped.
    for (index in 0..6) {
        val wordT = easeOutCubic(progress(t, 4.0f + index * 0.05f, 4.45f + index * 0.05f))
        if (wordT <= 0f) continue
        val spec = assets.layers["L$index"] ?: continue
        if (spec.bitmap.isRecycled) continue
        val left = WORDS_OX + spec.x * WORDS_SCALE
        val top = WORDS_OY + spec.y * WORDS_SCALE + (1f - wordT) * 50f
        val right = left + spec.bitmap.width * WORDS_SCALE
        val bottom = top + spec.bitmap.height * WORDS_SCALE
        state.dstRect.set(left, top, right, bottom)
        state.bitmapPaint.alpha = alphaByte(wordT)
        canvas.drawBitmap(spec.bitmap, null, state.dstRect, state.bitmapPaint)
    }

    val taglineT = easeOutCubic(progress(t, 4.45f, 4.9f))
    if (taglineT > 0f) {
        // setColor also replaces alpha, so alpha must be set after the colour, both here and for
        // each stripe.
        state.textPaint.color = TaglineColorInt
        state.textPaint.alpha = alphaByte(taglineT)
        state.textPaint.typeface = assets.fontMedium
        state.textPaint.textSize = 34f
        drawSpacedText(canvas, "GPS MAP CAMERA", 540f, 1490f, 12f, state.textPaint)
    }

    // The bar grows out from x = 540 to 300 wide; at badgeT 0.5 it is 150 wide, with 50-wide
    // stripes starting at 465. The text below slides up 20 units.
    val badgeT = easeOutCubic(progress(t, 4.65f, 5.15f))
    if (badgeT > 0f) {
        val barWidth = 300f * badgeT
        val stripeWidth = barWidth / 3f
        val alpha = alphaByte(badgeT)
        for (index in 0..2) {
            state.fillPaint.color = TricolorInts[index]
            state.fillPaint.alpha = alpha
            val stripeLeft = 540f - barWidth / 2f + stripeWidth * index
            canvas.drawRect(stripeLeft, 1696f, stripeLeft + stripeWidth, 1704f, state.fillPaint)
        }

        state.textPaint.color = Color.WHITE
        state.textPaint.alpha = alpha
        state.textPaint.typeface = assets.fontExtraBold
        state.textPaint.textSize = 38f
        drawSpacedText(canvas, "MADE IN INDIA", 540f, 1755f + (1f - badgeT) * 20f, 7f, state.textPaint)
    }
}

/**
 * Draws one character at a time with extra space between characters, centred on (centerX,
 * centerY).
 */
private fun drawSpacedText(
    canvas: Canvas,
    text: String,
    centerX: Float,
    centerY: Float,
    spacing: Float,
    paint: Paint,
) {
    if (text.isEmpty()) return
    // Starting at -spacing leaves n - 1 gaps; for example, "AB" with widths 20 and 22 and spacing
    // 12 gives 54.
    val totalWidth = text.fold(-spacing) { acc, char -> acc + paint.measureText(char.toString()) + spacing }
    var cursorX = centerX - totalWidth / 2f
    val metrics = paint.fontMetrics
    // Ascent is negative, so this moves the baseline to centre the glyph box vertically on
    // centerY.
    val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
    for (char in text) {
        val glyph = char.toString()
        canvas.drawText(glyph, cursorX, baseline, paint)
        cursorX += paint.measureText(glyph) + spacing
    }
}

private fun drawCamera(
    canvas: Canvas,
    t: Float,
    state: BootRendererState,
) {
    // The four brackets fade in from 3.75 to 4.2 while closing in from 130 units outside the frame
    // x 170 to 910, y 325 to 1195.
    val opacity = progress(t, 3.75f, 4.2f)
    if (opacity <= 0f) return

    val replaceT = easeOutCubic(opacity)
    val inset = (1f - replaceT) * 130f
    val leftX = 170f - inset
    val rightX = 910f + inset
    val topY = 325f - inset
    val bottomY = 1195f + inset
    val arm = 76f

    // White while closing, then the green colour once they lock. Between 4.7 and 5.1 the alpha
    // eases down to 55%.
    state.bracketPaint.color = if (t < 4.2f) Color.WHITE else FocusLockColorInt
    state.bracketPaint.alpha = alphaByte((1f - progress(t, 4.7f, 5.1f) * 0.45f) * replaceT)

    drawCornerBracket(canvas, state.bracketPath, leftX, topY, 1f, 1f, arm, state.bracketPaint)
    drawCornerBracket(canvas, state.bracketPath, rightX, topY, -1f, 1f, arm, state.bracketPaint)
    drawCornerBracket(canvas, state.bracketPath, leftX, bottomY, 1f, -1f, arm, state.bracketPaint)
    drawCornerBracket(canvas, state.bracketPath, rightX, bottomY, -1f, -1f, arm, state.bracketPaint)

    val flash = progress(t, 4.22f, 4.5f)
    if (flash > 0f && flash < 1f) {
        state.fillPaint.color = Color.WHITE
        state.fillPaint.alpha = alphaByte((1f - flash) * 0.38f)
        // The flash rect extends 2000 units past the scene so that, once scaled, it also covers
        // the letterbox bands.
        canvas.drawRect(-2000f, -2000f, VIRTUAL_WIDTH + 2000f, VIRTUAL_HEIGHT + 2000f, state.fillPaint)
    }
}

/**
 * Draws an L with its corner at (x, y); the signs sx and sy point both arms inward, and the path
 * is reset each time so one path serves all four corners.
 */
private fun drawCornerBracket(
    canvas: Canvas,
    path: Path,
    x: Float,
    y: Float,
    sx: Float,
    sy: Float,
    arm: Float,
    paint: Paint,
) {
    path.reset()
    path.moveTo(x, y + sy * arm)
    path.lineTo(x, y)
    path.lineTo(x + sx * arm, y)
    canvas.drawPath(path, paint)
}
