/*
 * Stand-in for CameraX's overlay effect (androidx.camera:camera-effects), which no registry serves
 * here. Only the members the app calls. It is a real CameraEffect (camera-core), so CameraX binds it
 * in a UseCaseGroup and hands it its input and output surfaces; it does no GPU work. While an output
 * is attached it ticks at the stream's frame rate, lets the draw listener paint an in-memory overlay
 * bitmap of the camera buffer's size, and posts that bitmap to the output surface.
 */
package androidx.camera.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import java.util.concurrent.Executor

/** One camera frame as the draw listener sees it: the overlay canvas and the buffer's geometry. */
class Frame internal constructor(
    val overlayCanvas: Canvas,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val isMirroring: Boolean,
)

/**
 * Draws an overlay on the frames of [targets], calling the draw listener on [handler]'s thread.
 * Frames are drawn as they come, so the queue depth is not used.
 */
class OverlayEffect private constructor(
    targets: Int,
    private val processor: OverlayProcessor,
    errorListener: Consumer<Throwable>,
) : CameraEffect(targets, processor.executor, processor, errorListener) {

    constructor(targets: Int, queueDepth: Int, handler: Handler, errorListener: Consumer<Throwable>) :
        this(targets, OverlayProcessor(handler), errorListener)

    /** [listener] returns true when it drew the frame's overlay. */
    fun setOnDrawListener(listener: (Frame) -> Boolean) {
        processor.onDraw = listener
    }

    /** Stops drawing; CameraX releases the surfaces when the effect is unbound. */
    fun close() {
        processor.closed = true
    }
}

/** Takes CameraX's surfaces on the handler thread and runs the frame ticks there. */
internal class OverlayProcessor(private val handler: Handler) : SurfaceProcessor {
    val executor = Executor { handler.post(it) }

    @Volatile var onDraw: ((Frame) -> Boolean)? = null
    @Volatile var closed = false

    private var inputSize: Size? = null
    private var info: SurfaceRequest.TransformationInfo? = null
    private var periodMs = 33L
    private var output: SurfaceOutput? = null
    private var outputSurface: Surface? = null
    private var bitmap: Bitmap? = null

    private val tick = object : Runnable {
        override fun run() {
            if (closed || output == null) return
            drawFrame()
            handler.postDelayed(this, periodMs)
        }
    }

    override fun onInputSurface(request: SurfaceRequest) {
        val texture = SurfaceTexture(0).apply { setDefaultBufferSize(request.resolution.width, request.resolution.height) }
        val surface = Surface(texture)
        inputSize = request.resolution
        request.expectedFrameRate.upper.takeIf { it > 0 }?.let { periodMs = 1000L / it }
        request.setTransformationInfoListener(executor) { info = it }
        request.provideSurface(surface, executor) {
            surface.release()
            texture.release()
        }
    }

    override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
        output = surfaceOutput
        outputSurface = surfaceOutput.getSurface(executor) { event ->
            if (output === event.surfaceOutput) {
                output = null
                outputSurface = null
            }
            event.surfaceOutput.close()
        }
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun drawFrame() {
        val size = inputSize ?: return
        val listener = onDraw ?: return
        val overlay = bitmap?.takeIf { it.width == size.width && it.height == size.height }
            ?: Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).also { bitmap = it }
        val frame = Frame(
            Canvas(overlay),
            info?.cropRect ?: Rect(0, 0, size.width, size.height),
            info?.rotationDegrees ?: 0,
            info?.isMirroring ?: false,
        )
        if (!listener(frame)) return
        // An output the encoder no longer takes only drops this frame.
        val target = outputSurface ?: return
        runCatching {
            val canvas = target.lockCanvas(null)
            canvas.drawBitmap(overlay, null, Rect(0, 0, canvas.width, canvas.height), null)
            target.unlockCanvasAndPost(canvas)
        }
    }
}
