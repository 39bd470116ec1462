/*
 * Wraps the Android BLE scanner behind one shared ScanCallback, whose handling of each result
 * depends on mScanMode. Every start method calls stop() first, then sets the mode, RSSI threshold,
 * callbacks and filters, and registers that callback. In Single mode every result with a scan
 * record goes to mOnScanResult, and TaggedContinue forwards each result at or above mTaggedRssi.
 * The other three tagging modes forward the first such result and then stop. Timer mode gathers
 * results into mScanMap, keyed by first service UUID, and hands the map over when a
 * java.util.Timer fires after the given number of seconds; the companion helpers pack and unpack
 * an OTP id in a 128-bit service UUID.
 */
package io.belrovel.android.ndualauth.nowirecore.nble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.hexString2Uuid
import io.belrovel.android.ndualauth.nowirecore.nlog.log
import io.belrovel.android.ndualauth.nowirecore.nlog.loge
import io.belrovel.android.ndualauth.nowirecore.nlog.logw
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
class hjBleScanner(context: Context) {

    companion object {
        private const val TAG = "hjBleAdvertiser"

        private const val PERMISSIONS = 100

        /**
         * Codes for the type byte of each length-type-value structure in BLE advertising data.
         */
        private const val DATA_TYPE_FLAGS = 0x01
        private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02
        private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03
        private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04
        private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05
        private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06
        private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07
        private const val DATA_TYPE_LOCAL_NAME_SHORT = 0x08
        private const val DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09
        private const val DATA_TYPE_TX_POWER_LEVEL = 0x0A
        private const val DATA_TYPE_SERVICE_DATA_16_BIT = 0x16
        private const val DATA_TYPE_SERVICE_DATA_32_BIT = 0x20
        private const val DATA_TYPE_SERVICE_DATA_128_BIT = 0x21
        private const val DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF

        /**
         * Requires a result that carries a scan record, since every field is read through !!; the
         * transmit power is always printed as "Not support".
         */
        fun toString(result: ScanResult): String {
            return StringBuilder()
                .append("ScanRecord [mAdvertiseFlags=")
                .append(result.scanRecord!!.advertiseFlags)
                .append(", serviceUuids=")
                .append(result.scanRecord!!.serviceUuids)
                .append(", manufacturerSpecificData=")
                .append(hjBleUtils.toString(result.scanRecord!!.manufacturerSpecificData))
                .append(", serviceData=")
                .append(hjBleUtils.toString(result.scanRecord!!.serviceData))
                .append(", txPowerLevel=")
                .append("Not support")
                .append(", deviceName=")
                .append(result.scanRecord!!.deviceName)
                .append("]")
                .toString()
        }

        /**
         * With an 18-digit otpId and a 6-digit otp, the string is 18 + 6 + 8 = 32 hex digits, the
         * length of a UUID, laid out in the same positions that parseOtpId reads back.
         */
        fun makeOWireServiceUuid(otpId:String, otp:String) : UUID {
            val serviceUuidString = otpId + otp + "00000000"
            return serviceUuidString.hexString2Uuid()
        }

        fun parseOtpId(scanResult: ScanResult) : String {
            // Throws when the record is null or has no service UUIDs; the scan callback catches
            // both and drops the result.
            val record = scanResult.scanRecord!!
            val wireServiceUuid = record.serviceUuids.first().uuid.toString()

            // The service UUID without dashes holds the OTP id followed by the OTP
            val compact = wireServiceUuid.replace("-","")
            // UUID.toString gives lowercase hex, so the 32-digit compact form splits into digits
            // 0-17 for the OTP id, 18-23 for the OTP and 24-31 for the zero padding; an id
            // compared against this must be lowercase to match.
            val otpId = compact.substring(0, 18)
            val otp = compact.substring(18, 24)
            return otpId
        }
    }

    /**
     * Assigned only by initialize when the BluetoothManager service exists; otherwise it stays
     * uninitialized and mBleScanner yields null, so every start method returns false.
     */
    private lateinit var mBleAdapter: BluetoothAdapter
    // The adapter has an LE scanner only while Bluetooth is on, so it is asked for on each use.
    private val mBleScanner: BluetoothLeScanner?
        get() = if (::mBleAdapter.isInitialized) mBleAdapter.bluetoothLeScanner else null
    /**
     * Receives results in Single and tagging modes. stop() sets it to null, so results that still
     * arrive after a tagging mode has stopped invoke nothing.
     */
    var mOnScanResult : ((Int, ScanResult) -> Unit)? = null
    /**
     * Called once, on the timer's thread, with the collected map when a timed scan ends.
     */
    var mOnScanResultTimer : ((Map<String, ScanResult>) -> Unit)? = null
    /**
     * A new Timer is made for each timed scan because a cancelled Timer cannot schedule again;
     * stop() cancels it but leaves the reference.
     */
    private var mTimer : Timer? = null

    // Filled on the main thread and read on the timer's thread.
    var mScanMap: MutableMap<String, ScanResult> = ConcurrentHashMap()
    /**
     * A result passes when its RSSI is at least this value. For example, with -60, a result at -55
     * passes and one at -70 does not. Only the tagging branches read it.
     */
    var mTaggedRssi : Int = -99
    /**
     * Read on every result to pick a branch; stop() leaves it unchanged.
     */
    var mScanMode : ScanMode = ScanMode.Single
    /**
     * Set only by starTaggingWithOtpId and compared only in the TaggingWithOtpId branch; stop()
     * does not clear it.
     */
    var mOtpId: String = ""

    /**
     * The same object is given to startScan and stopScan, because the platform identifies the scan
     * to stop by its callback.
     */
    private var mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // Except in Single mode, building the log text reads serviceUuids.first(), so a record
            // without service UUIDs throws. The catch logs the exception, that result is dropped,
            // and the scan keeps going.
            try {
                when (mScanMode) {
                    ScanMode.Single -> {
                        // This return leaves onScanResult entirely, so a result without a record
                        // is ignored.
                        val record = result.scanRecord ?: return
                        val scanLog =
                            String.format(
                                "name: %s, uuid: %s, rssi: %d\n",
                                record.deviceName,
                                record.serviceUuids?.firstOrNull(),
                                result.rssi,
                            )
                        if (result.scanRecord != null) {
                            mOnScanResult?.invoke(callbackType, result)
                        }
                    }
                    // Stores every result, without an RSSI check; delivery waits for the timer.
                    ScanMode.Timer -> {
                        val record = result.scanRecord ?: return
                        val scanLog =
                            String.format(
                                "name: %s, uuid: %s, rssi: %d\n",
                                record.deviceName,
                                record.serviceUuids.first(),
                                result.rssi,
                            )
                        val key = record.serviceUuids.first().uuid.toString()
                        log("result(timer) - $scanLog")
                        mScanMap[key] = result
                    }
                    ScanMode.Tagging -> {
                        val record = result.scanRecord ?: return
                        val scanLog =
                            String.format(
                                "name: %s, uuid: %s, rssi: %d\n",
                                record.deviceName,
                                record.serviceUuids.first(),
                                result.rssi
                            )

                        // The first qualifying result is forwarded, then stop() ends the scan and
                        // clears the callback.
                        if (mTaggedRssi <= result.rssi ) {
                            log("result(tagging) - $scanLog")
                            mOnScanResult?.invoke(callbackType, result)
                            stop()
                        }
                    }
                    // Service UUID matching is done by the scan filter from starTaggingWithUuid,
                    // so only RSSI is checked here.
                    ScanMode.TaggingWithUuid -> {
                        if (result.scanRecord != null) {
                            val uuid = result.scanRecord!!.serviceUuids.first().uuid.toString()
                            val scanLog =
                                String.format(
                                    "name: ${result.scanRecord?.deviceName}, uuid: ${uuid}, rssi: ${result.rssi}, uuid: ${uuid}\n",
                                )

                            if (mTaggedRssi <= result.rssi ) {
                                log("result(taggingWithUuid) - $scanLog")
                                mOnScanResult?.invoke(callbackType, result)
                                stop()
                            }
                        }
                    }
                    ScanMode.TaggingWithOtpId -> {
                        if (result.scanRecord != null) {
                            val uuid = result.scanRecord!!.serviceUuids.first().uuid.toString()
                            val otpId = parseOtpId(result)
                            val scanLog =
                                String.format(
                                    "name: ${result.scanRecord?.deviceName}, uuid: ${uuid}, rssi: ${result.rssi}, otpid: ${otpId}\n",
                                )

                            // Both the RSSI threshold and an exact, case-sensitive match of the
                            // parsed OTP id are required.
                            if (mTaggedRssi <= result.rssi && mOtpId == otpId ) {
                                log("result(taggingWithotpid) - $scanLog")
                                mOnScanResult?.invoke(callbackType, result)
                                stop()
                            }
                        }
                    }
                    // Never calls stop(): every result at or above the threshold is forwarded
                    // until the caller stops the scan.
                    ScanMode.TaggedContinue -> {
                        val record = result.scanRecord ?: return
                        val scanLog =
                            String.format(
                                "name: %s, uuid: %s, rssi: %d\n",
                                record.deviceName,
                                record.serviceUuids.first(),
                                result.rssi
                            )

                        if (mTaggedRssi <= result.rssi ) {
                            log("result(taggingContinue, taggingRssi:$mTaggedRssi, scanRssi:${result.rssi}) - $scanLog")
                            mOnScanResult?.invoke(callbackType, result)
                        }
                    }
                }
            } catch (err : Exception) {
                loge(err)
            }
        }

        // Reached only when the settings set a report delay above zero. Batched results are only
        // counted, so none reach mOnScanResult or mScanMap.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            log("${results.size}")
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            loge("$errorCode")
            // A registration failure is reported as a missing location permission
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                loge("Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get scan results")
            }
        }
    }

    init {
        // The adapter is looked up once here, so a scanner built without the Bluetooth service
        // never gets one; switching Bluetooth on later is picked up through mBleScanner.
        initialize(context)
    }

    /**
     * Returns false, with no state changed, when no scanner is available. Otherwise every result
     * with a scan record goes to onScanResult until stop() is called.
     */
    fun start(filters : List<ScanFilter>,
              settings : ScanSettings,
              onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        // There is no scanner without the BluetoothManager service or with Bluetooth switched off.
        if (mBleScanner == null) {
            logw("Bluetooth adapter is off")
            return false
        }

        // Starting a scan with a callback that is still scanning fails with
        // SCAN_FAILED_ALREADY_STARTED, so any running scan is ended first; this also cancels a
        // pending timer.
        stop()

        mScanMode = ScanMode.Single
        mScanMap.clear()
        mTaggedRssi = -99
        mOnScanResult = onScanResult
        mBleScanner?.startScan(filters, settings, mScanCallback)

        return true
    }

    /**
     * duration is in seconds, so 5 schedules the task after 5000 ms. It must not be negative,
     * because Timer.schedule throws IllegalArgumentException for a negative delay.
     */
    fun startTimer(duration : Int,
                   filters : List<ScanFilter>,
                   settings : ScanSettings,
                   onScanResultTimer : ((Map<String, ScanResult>) -> Unit)) : Boolean {
        if (mBleScanner == null) {
            logw("Bluetooth adapter is off")
            return false
        }

        stop()

        mScanMode = ScanMode.Timer

        mScanMap.clear()
        mTaggedRssi = -99
        mOnScanResultTimer = onScanResultTimer
        mBleScanner?.startScan(filters, settings, mScanCallback)

        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Stopping the scan first means no more results are added while the receiver reads
                // the map.
                mBleScanner?.stopScan(mScanCallback)
                // This is the same map object, not a copy, so a later start call that clears
                // mScanMap also empties the map the receiver got.
                val scanMap = mScanMap
                log("Time's up! - scan count : ${scanMap.size}")
                // Runs on the Timer's own thread, not the main thread.
                mOnScanResultTimer?.invoke(scanMap)
                // Cancelling the Timer from inside its own task is allowed and makes this task its
                // last.
                stop()
            }
        }, (duration * 1000).toLong())

        return true
    }

    //
    // Tagged 스캐닝을 수행한다.
    // 이 타입의 스캐닝은 필터에 매칭되는 BLE 디바이스를 RSSI가 TAGGED RSSI 이상인 경우를 한번 확인이 되면
    // scan이 종료된다. (TaggedContinue 모드는 종료되지 않는다.)
    // 그렇기 때문에 이를 곧 관심 있는 BLE 디바이스를 매칭되는 Service Uuid 값으로 매칭하면 정확한 타겟을 찾을 수 있다.
    //
    fun startTagging(taggedRssi : Int,
                     tagginMode : ScanMode,
                     filters : List<ScanFilter>,
                     settings : ScanSettings,
                     onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        if (mBleScanner == null) {
            logw("Bluetooth adapter is off")
            return false
        }

        stop()

        // This mode selects the branch in onScanResult. Tagging, TaggingWithUuid and
        // TaggingWithOtpId stop after one qualifying result, and TaggedContinue does not.
        mScanMode = tagginMode

        mScanMap.clear()
        mTaggedRssi = taggedRssi
        mOnScanResult = onScanResult
        mBleScanner?.startScan(filters, settings, mScanCallback)

        return true
    }

    fun start(deviceName : String? = null,
              scanMode : Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
              callbackMode : Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
              onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(callbackMode)
            .build()

        val builder = ScanFilter.Builder()
        builder.setDeviceName(deviceName).build()
        // A single filter; when deviceName is null it sets no criteria and so matches every
        // advertiser.
        val filters = Vector<ScanFilter>().apply {
            add(builder.build())
        }

        return start(filters, settings, onScanResult)
    }

    //
    // Tagged 스캐닝을 수행한다.
    // 이 타입의 스캐닝은 필터에 매칭되는 BLE 디바이스를 RSSI가 TAGGED RSSI 이상인 경우를 한번 확인이 되면
    // scan이 종료된다. (TaggedContinue 모드는 종료되지 않는다.)
    // 그렇기 때문에 이를 곧 관심 있는 BLE 디바이스를 매칭되는 Service Uuid 값으로 매칭하면 정확한 타겟을 찾을 수 있다.
    //
    fun startTagging(taggedRssi : Int,
                     tagginMode : ScanMode,
                     deviceName : String? = null,
                     scanMode : Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
                     callbackMode : Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                     onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(callbackMode)
            .build()

        val builder = ScanFilter.Builder()
        builder.setDeviceName(deviceName).build()
        val filters = Vector<ScanFilter>().apply {
            add(builder.build())
        }

        return startTagging(taggedRssi, tagginMode, filters, settings, onScanResult)
    }

    fun starTaggingWithOtpId(otpId : String,
                             taggedRssi : Int,
                             deviceName : String? = null,
                             scanMode : Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
                             callbackMode : Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                             onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(callbackMode)
            .build()

        // Both assignments happen before startTagging checks for a scanner, so they remain even
        // when it returns false. The stop() inside startTagging clears neither.
        mScanMode = ScanMode.TaggingWithOtpId
        // Must be 18 lowercase hex digits to equal what parseOtpId extracts.
        mOtpId = otpId

        val builder = ScanFilter.Builder()
        builder.setDeviceName(deviceName).build()
        val filters = Vector<ScanFilter>().apply {
            add(builder.build())
        }

        return startTagging(taggedRssi, ScanMode.TaggingWithOtpId, filters, settings, onScanResult)
    }

    /**
     * uuid must be in the dashed form accepted by UUID.fromString, which otherwise throws
     * IllegalArgumentException after mScanMode has already been set.
     */
    fun starTaggingWithUuid(uuid : String,
                            taggedRssi : Int,
                            deviceName : String? = null,
                            scanMode : Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
                            callbackMode : Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            onScanResult : ((Int, ScanResult) -> Unit)) : Boolean {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(callbackMode)
            .build()

        mScanMode = ScanMode.TaggingWithUuid

        // One filter matching both the service UUID and the device name
        val builder = ScanFilter.Builder()
        builder.setServiceUuid(ParcelUuid(UUID.fromString(uuid))).build()
        builder.setDeviceName(deviceName).build()
        val filters = Vector<ScanFilter>().apply {
            add(builder.build())
        }

        return startTagging(taggedRssi, ScanMode.TaggingWithUuid, filters, settings, onScanResult)
    }


    fun startTimer(duration : Int,
                   deviceName : String? = null,
                   scanMode : Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
                   callbackMode : Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                   onScanResultTimer : ((Map<String, ScanResult>) -> Unit)) : Boolean {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(callbackMode)
            .build()

        val filters = Vector<ScanFilter>().apply {
            // Same filter as the other overloads: a null name matches every advertiser.
            add(ScanFilter.Builder().setDeviceName(deviceName).build())
        }

        return startTimer(duration, filters, settings, onScanResultTimer)
    }

    /**
     * Stops whatever is running: the safe calls do nothing when there is no scanner or timer. The
     * callbacks are cleared so that late results are ignored. Mode, mScanMap and mOtpId are kept.
     * Also called from the timer's thread.
     */
    fun stop() {
        mOnScanResult = null
        mOnScanResultTimer = null
        mTaggedRssi = -99

        mBleScanner?.stopScan(mScanCallback)

        mTimer?.cancel()
        mTimer?.purge()
    }

    /**
     * Selects how the shared ScanCallback treats each result; it is set by the start methods and
     * never reset by stop().
     */
    enum class ScanMode {
        Single,
        Timer,
        Tagging,
        TaggedContinue,
        TaggingWithUuid,
        TaggingWithOtpId,
    }

    /**
     * Returns true only when the adapter is enabled, but the adapter is assigned as soon as the
     * service exists, and init ignores the result.
     */
    private fun initialize(context: Context): Boolean {
        // Get a reference to BluetoothAdapter through BluetoothManager
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.let {
            // Assigned before the enabled check, so mBleScanner can still give a scanner once
            // Bluetooth is switched on later.
            mBleAdapter = it.adapter

            if (mBleAdapter.isEnabled) {
                log("Bluetooth scanning is ready.")
                return true
            }
            logw("Bluetooth adapter is off.")
        }

        return false
    }
}
