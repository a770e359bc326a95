/*
 * Turns Android orientation sensor events into a throttled, smoothed stream of CompassData holding
 * a heading, its cardinal label and a tilt angle. startListening registers the rotation vector
 * sensor, or the accelerometer and magnetometer when no rotation vector exists. Each event passes
 * through onSensorChanged, which gets a raw heading from computeAzimuthRadians, smooths it, and
 * publishes to compassFlow only when enough time has passed and the value has moved far enough.
 * setHighFrequencyMode re-registers the sensors with a faster delay, adds the accelerometer, and
 * lets tilt changes alone trigger an emission.
 */
package com.example.data.telemetry

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class CompassManager(context: Context) : SensorEventListener {

    private val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    // Sensors are resolved lazily, on first use.
    private val rotationSensor by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }
    private val accelerometer by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }
    private val magnetometer by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }

    private val _compassFlow = MutableStateFlow(CompassData())
    val compassFlow: StateFlow<CompassData> = _compassFlow.asStateFlow()

    private val rotationMatrix = FloatArray(9)
    private val remappedRotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    private var lastAccelerometerSet = false
    private var lastMagnetometerSet = false
    private val lastAccelerometer = FloatArray(3)
    private val lastMagnetometer = FloatArray(3)
    /**
     * The heading is smoothed as running averages of its sine and cosine so that readings around
     * north wrap correctly; the first valid reading overwrites these starting values.
     */
    private var hasInitializedSmoothing = false
    private var smoothedSin = 0.0
    private var smoothedCos = 1.0
    /**
     * Weight of the newest reading in the heading average; 0.76 of the previous smoothed value is
     * kept.
     */
    private val smoothingFactor = 0.24
    private var smoothedTilt = 0f
    private var isCameraUpright = false
    private var lastEmitElapsedMs = 0L
    /**
     * The -1000 sentinels make the first comparison count as a large change, so the first heading
     * (delta forced to 360) or first high-frequency tilt is always emitted once the time gate
     * allows.
     */
    private var lastEmittedAzimuth = -1000f
    private var lastEmittedTilt = -1000f
    private var highFrequencyMode = false
    private var isListening = false

    /**
     * Switches between a high-frequency update profile, which also tracks tilt,
     * and a quieter background profile with fewer, coarser updates.
     */
    fun setHighFrequencyMode(enabled: Boolean) {
        // Returning early avoids needlessly unregistering and re-registering when the mode does
        // not change.
        if (highFrequencyMode == enabled) return
        highFrequencyMode = enabled
        if (isListening) {
            // Everything is unregistered first so the new delay takes effect and the accelerometer
            // is dropped when leaving high-frequency mode with a rotation vector present.
            sensorManager?.unregisterListener(this)
            registerActiveSensors()
        }
    }

    fun startListening() {
        if (isListening) return
        isListening = true
        registerActiveSensors()
    }

    private fun registerActiveSensors() {
        val manager = sensorManager ?: return
        val sensorDelay = if (highFrequencyMode) SensorManager.SENSOR_DELAY_UI else SensorManager.SENSOR_DELAY_NORMAL
        // Prefer rotation vector. In high-frequency mode the accelerometer is
        // registered beside it to measure tilt; the quiet profile registers only
        // the rotation vector. Without a rotation vector, fall back to
        // accelerometer plus magnetometer.
        rotationSensor?.also { manager.registerListener(this, it, sensorDelay) }
        if (highFrequencyMode || rotationSensor == null) {
            accelerometer?.also { manager.registerListener(this, it, sensorDelay) }
        }
        if (rotationSensor == null) {
            magnetometer?.also { manager.registerListener(this, it, sensorDelay) }
        }
    }

    fun stopListening() {
        if (!isListening) return
        isListening = false
        sensorManager?.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        var azimuthRad = 0.0
        var hasValidHeading = false

        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                azimuthRad = computeAzimuthRadians(rotationMatrix)
                hasValidHeading = true
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Keeps the latest reading for the accelerometer-plus-magnetometer fallback, which
                // needs both vectors at once.
                System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.size)
                lastAccelerometerSet = true
                val x = event.values[0]
                val y = event.values[1]
                // atan2(x, y) gives 0° with the device upright (x=0, y≈9.8) and 90° when rolled
                // onto its side (x≈9.8, y=0).
                val rawTilt = Math.toDegrees(atan2(x.toDouble(), y.toDouble())).toFloat()
                smoothedTilt = smoothedTilt * 0.78f + rawTilt * 0.22f
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.size)
                lastMagnetometerSet = true
            }
        }

        // Fallback if rotation vector is unavailable
        if (!hasValidHeading && lastAccelerometerSet && lastMagnetometerSet && rotationSensor == null) {
            // getRotationMatrix can return false, in which case no heading is produced for this
            // event.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                azimuthRad = computeAzimuthRadians(rotationMatrix)
                hasValidHeading = true
            }
        }

        // Events without a heading, such as accelerometer-only ones, keep the last emitted
        // azimuth, so they can only cause an emission through tilt.
        var nextAzimuth = lastEmittedAzimuth
        if (hasValidHeading) {
            val currentSin = sin(azimuthRad)
            val currentCos = cos(azimuthRad)
            if (!hasInitializedSmoothing) {
                smoothedSin = currentSin
                smoothedCos = currentCos
                hasInitializedSmoothing = true
            } else {
                // Averaging on sine and cosine keeps headings of 350° and 10° centred on 0°;
                // averaging the degree values directly would give 180°.
                smoothedSin = smoothedSin * (1.0 - smoothingFactor) + currentSin * smoothingFactor
                smoothedCos = smoothedCos * (1.0 - smoothingFactor) + currentCos * smoothingFactor
            }
            val smoothedDegrees = Math.toDegrees(atan2(smoothedSin, smoothedCos)).toFloat()
            nextAzimuth = normalizeAzimuth(smoothedDegrees)
        }

        val now = SystemClock.elapsedRealtime()
        // Throttle emissions; high-frequency mode allows a shorter interval.
        val minimumIntervalMs = if (highFrequencyMode) 55L else 250L
        // lastEmitElapsedMs starts at 0, so the first event is never held back by this gate.
        if (now - lastEmitElapsedMs < minimumIntervalMs) return

        val azimuthDelta = if (lastEmittedAzimuth < 0f) {
            360f
        } else {
            val rawDelta = abs(nextAzimuth - lastEmittedAzimuth)
            // Shortest angular distance: 355° against 5° gives a raw difference of 350, reduced to
            // 10.
            min(rawDelta, 360f - rawDelta)
        }
        val minimumAzimuthDelta = if (highFrequencyMode) 0.5f else 3f
        val azimuthChanged = hasValidHeading && azimuthDelta >= minimumAzimuthDelta
        val tiltChanged = highFrequencyMode && abs(smoothedTilt - lastEmittedTilt) >= 0.6f
        if (azimuthChanged || tiltChanged) {
            lastEmitElapsedMs = now
            // nextAzimuth is only negative while it still holds the -1000 sentinel, meaning a
            // tilt-triggered emission happened before any heading; the flow's current azimuth (0
            // by default) is reused then.
            val emittedAzimuth = if (nextAzimuth >= 0f) nextAzimuth else _compassFlow.value.azimuthDegrees
            lastEmittedAzimuth = emittedAzimuth
            lastEmittedTilt = smoothedTilt
            _compassFlow.value = CompassData(
                azimuthDegrees = emittedAzimuth,
                cardinalDirection = getCardinal(emittedAzimuth),
                tiltDegrees = smoothedTilt
            )
        }
    }

    private fun computeAzimuthRadians(matrix: FloatArray): Double {
        // Holding the phone upright leaves the device Z axis close to horizontal,
        // which makes Android's raw orientation matrix unstable. Remap that pose so
        // the camera direction (the device's -Z) supplies the heading while screen-up
        // poses keep the normal mapping. Screen-down poses (the camera aimed steeply up)
        // keep the remap, as there the top of the phone points back toward the user.
        // The two thresholds add hysteresis between the poses.
        val upComponent = matrix[8]
        // matrix[8] is the Z-axis entry of the rotation matrix. The device switches to upright
        // below 0.62 and back only above 0.78, and between those values the previous state is kept
        // so it does not flicker.
        isCameraUpright = when {
            !isCameraUpright && upComponent < 0.62f -> true
            isCameraUpright && upComponent > 0.78f -> false
            else -> isCameraUpright
        }
        val adjustedMatrix = if (
            isCameraUpright &&
            SensorManager.remapCoordinateSystem(
                matrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Z,
                remappedRotationMatrix
            )
        ) {
            remappedRotationMatrix
        } else {
            matrix
        }
        // getOrientation writes the azimuth into index 0 in radians in the range -π to π; the
        // caller normalizes it after smoothing.
        SensorManager.getOrientation(adjustedMatrix, orientationAngles)
        return orientationAngles[0].toDouble()
    }

    companion object {
        private val CARDINALS_8 = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

        fun normalizeAzimuth(degrees: Float): Float {
            // Kotlin's % keeps the sign of the dividend, so -90 % 360 is -90, which becomes 270
            // here.
            val normalized = degrees % 360f
            return if (normalized < 0f) normalized + 360f else normalized
        }

        fun getCardinal(degrees: Float): String {
            val normalized = normalizeAzimuth(degrees)
            // Adding 22.5 centres each 45° sector on its label: 337.5 becomes 360, then 0, giving
            // N; 100 becomes 122.5, and 122.5 / 45 is 2, giving E.
            val index = (((normalized + 22.5f) % 360f) / 45f).toInt()
            // The clamp keeps the index inside the array even if floating-point rounding pushes
            // the quotient to 8.
            return CARDINALS_8[index.coerceIn(CARDINALS_8.indices)]
        }
    }
}
