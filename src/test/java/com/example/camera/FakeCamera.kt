/*
 * The camera device under Robolectric: a plain stand-in (test code only) on which the real CameraX
 * 1.5.3 Camera2 stack binds and takes pictures. FakeCamera.install() registers one back camera with
 * Robolectric's ShadowCameraManager (4:3 and 16:9 sizes, flash, 4x zoom, manual focus, an AVC
 * encoder for VideoCapture); the shadows below make its capture session answer every request,
 * write a real JPEG into each ImageReader, and give PreviewView's TextureView a surface. Use with
 * @GraphicsMode(NATIVE) and @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows =
 * [ShadowFakeCaptureSession::class, ShadowImageReader::class, ShadowJpegSurfaceImage::class,
 * ShadowTextureSurface::class, ShadowCameraTextureView::class]) (Robolectric's own ShadowImageReader,
 * named so that it replaces the native one), then call install() before the camera is first used
 * and shutdown() after.
 */
package com.example.camera

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object FakeCamera {
    /** The colour of every frame the camera delivers. */
    const val FRAME_RGB = 0x2060C0

    /** Registers the back camera (and grants the camera permission). */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (size in listOf(Size(4032, 3024), Size(1920, 1440), Size(1920, 1080), Size(1280, 720), Size(640, 480))) {
                sizes.addOutputSize(0x21, size) // HAL BLOB = JPEG
                sizes.addOutputSize(ImageFormat.YUV_420_888, size)
                sizes.addOutputSize(0x22, size) // HAL IMPLEMENTATION_DEFINED = PRIVATE
            }
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        // VideoCapture<Recorder> derives its encoder profiles from an AVC encoder.
        val codec = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel42
            })).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true).setCapabilities(codec).build()
        )
    }

    /** CameraX's provider is a process singleton that outlives a test: shut it down after each. */
    fun shutdown() {
        val app = RuntimeEnvironment.getApplication()
        val provider = ProcessCameraProvider.getInstance(app)
        idleUntil("camera provider") { provider.isDone }
        val done = provider.get().shutdownAsync()
        idleUntil("camera shutdown") { done.isDone }
    }

    /** Waits until a capture session streams and has kept streaming for a moment, so binding has settled. */
    fun awaitStreaming() {
        var since = Long.MAX_VALUE
        idleUntil("camera streaming") {
            since = if (ShadowFakeCaptureSession.streaming.get() == 0) Long.MAX_VALUE else minOf(since, System.currentTimeMillis())
            System.currentTimeMillis() - since > 300
        }
    }

    /** Runs the main looper (and its clock) until [cond] holds; CameraX works on its own threads too. */
    fun idleUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The capture session of a settled camera: every request gets its started/completed callbacks with
 * 3A converged, the repeating request is re-delivered at about 30 fps, and a still capture writes one
 * frame into each ImageReader target, stamped with that reader's frame count.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowFakeCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSessionImpl
    private var repeating: ScheduledFuture<*>? = null

    companion object {
        /** How many sessions are streaming a repeating request. */
        val streaming = java.util.concurrent.atomic.AtomicInteger()
        private val ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "fake-camera-frames").apply { isDaemon = true } }
        private val framesPerSurface = WeakHashMap<Surface, Long>()
        private var frameNumber = 0L
        private var sequence = 0
    }

    private fun deliver(requests: List<CaptureRequest>, executor: Executor, cb: CaptureCallback?, writeFrames: Boolean): Int {
        val seq = synchronized(Companion) { ++sequence }
        executor.execute {
            var last = 0L
            for (request in requests) {
                var ts = System.nanoTime()
                if (writeFrames) for (s in request.targets) {
                    if (!s.javaClass.name.startsWith(ShadowImageReader::class.java.name)) continue
                    s.unlockCanvasAndPost(s.lockCanvas(null)) // queues one image and fires onImageAvailable
                    ts = synchronized(Companion) { framesPerSurface.merge(s, 1L, Long::plus)!! }
                }
                last = synchronized(Companion) { ++frameNumber }
                val result = ShadowTotalCaptureResult.newTotalCaptureResult()
                Shadow.extract<ShadowCaptureResult>(result).apply {
                    set(CaptureResult.SENSOR_TIMESTAMP, ts)
                    set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    request.get(CaptureRequest.CONTROL_AF_MODE)?.let { set(CaptureResult.CONTROL_AF_MODE, it) }
                    request.get(CaptureRequest.CONTROL_AE_MODE)?.let { set(CaptureResult.CONTROL_AE_MODE, it) }
                    request.get(CaptureRequest.FLASH_MODE)?.let { set(CaptureResult.FLASH_MODE, it) }
                }
                ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
                cb?.onCaptureStarted(session, request, ts, last)
                cb?.onCaptureCompleted(session, request, result as TotalCaptureResult)
            }
            cb?.onCaptureSequenceCompleted(session, seq, last)
        }
        return seq
    }

    private fun repeat(r: CaptureRequest, e: Executor, cb: CaptureCallback?): Int {
        stopRepeating()
        streaming.incrementAndGet()
        val seq = deliver(listOf(r), e, cb, false)
        repeating = ticker.scheduleWithFixedDelay({ deliver(listOf(r), e, cb, false) }, 33, 33, TimeUnit.MILLISECONDS)
        return seq
    }

    private fun Handler?.ex() = Executor { r -> if (this == null) r.run() else post(r) }

    @Implementation override fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = repeat(r, h.ex(), cb)
    @Implementation override fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = repeat(r, e, cb)
    @Implementation override fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = deliver(listOf(r), h.ex(), cb, true)
    @Implementation override fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = deliver(listOf(r), e, cb, true)
    @Implementation fun captureBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = deliver(rs, h.ex(), cb, true)
    @Implementation fun captureBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = deliver(rs, e, cb, true)
    @Implementation fun stopRepeating() {
        if (repeating?.cancel(false) != null) streaming.decrementAndGet()
        repeating = null
    }
    @Implementation override fun close() { stopRepeating(); super.close() }
    @Implementation fun abortCaptures() {}
}

/** Gives each ImageReader image one plane holding a real JPEG of the reader's size, a flat [FakeCamera.FRAME_RGB]. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowJpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    private companion object {
        val cache = HashMap<Pair<Int, Int>, ByteArray>()
        fun jpeg(w: Int, h: Int): ByteArray = synchronized(cache) {
            cache.getOrPut(w to h) {
                val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
                img.createGraphics().apply { color = java.awt.Color(FakeCamera.FRAME_RGB); fillRect(0, 0, w, h); dispose() }
                ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "jpg", it) }.toByteArray()
            }
        }
    }

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val bytes = jpeg(getWidth(), getHeight())
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
    }
}

/** PreviewView's TextureView: its surface texture becomes available right after a listener is set. */
@Implements(TextureView::class)
class ShadowCameraTextureView : ShadowView() {
    @Implementation
    fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        listener ?: return
        Handler(Looper.getMainLooper()).post { listener.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1440) }
    }

    /** Draws the frames' flat colour: no hardware texture layer can be made here (start command's PNG). */
    @Implementation
    override fun draw(canvas: android.graphics.Canvas) {
        canvas.drawColor(0xFF000000.toInt() or FakeCamera.FRAME_RGB)
    }
}
