package io.belrovel.android.ndualauth.nowirecore.nsensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.belrovel.android.ndualauth.nowirecore.nlog.log
import io.belrovel.android.ndualauth.nowirecore.nlog.logw

class hjProximity(context: Context) {

    companion object {
        private const val TAG = "hjProximity"
    }

    enum class Proximity {
        Near,
        Far
    }

    private val mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val mSensor: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private var mOnProximity: ((Proximity) -> Unit)? = null

    /**
     * A distance below the sensor's maximum range reads as Near. Sensors that only tell near
     * from far report their maximum range for far.
     */
    private val mListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val proximity = if (event.values[0] < event.sensor.maximumRange) Proximity.Near else Proximity.Far
            mOnProximity?.invoke(proximity)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * A later start replaces the callback. Without a proximity sensor the callback is never
     * called.
     */
    fun start(callback: (Proximity) -> Unit) {
        if (mSensor == null) {
            logw(TAG, "No proximity sensor")
            return
        }

        mOnProximity = callback
        mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
        log(TAG, "started")
    }

    fun stop() {
        mSensorManager.unregisterListener(mListener)
        mOnProximity = null
    }
}
