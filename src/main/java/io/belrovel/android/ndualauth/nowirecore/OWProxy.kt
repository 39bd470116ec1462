/*
 * Keeps one registered OTP terminal (service name, otp id, hex key, expiry), stored as JSON in
 * shared preferences, and runs BLE advertising and scanning around it. Callers run initialize()
 * first: it loads the stored record and, while no key is stored, returns an RSA public key from
 * getPublicKey(). registerTerminal() then decrypts the key sent back with the private half, which
 * lives only in this instance, and stores it. startSendBle() generates a time-based OTP and
 * advertises it in a service UUID built from otpId and OTP. The getTerminals and startTagging
 * methods scan for such advertisements and parse them back into otpId/OTP results; some
 * startTagging paths hold results back until the proximity sensor, through mIsNear, reports Near.
 */
package io.belrovel.android.ndualauth.nowirecore

import android.bluetooth.le.ScanResult
import android.content.Context

import com.google.gson.Gson
import com.zenmezo.kotlinonetimepassword.HmacAlgorithm
import org.apache.xml.security.Init

import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.decryptRSAToByteArray
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.hexString2ByteArray
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.keyBase64
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.toHexString
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.toPrivateKey
import io.belrovel.android.ndualauth.nowirecore.nble.hjBleAdvertiser
import io.belrovel.android.ndualauth.nowirecore.nble.hjBleScanner
import io.belrovel.android.ndualauth.nowirecore.nlog.log
import io.belrovel.android.ndualauth.nowirecore.nlog.loge
import io.belrovel.android.ndualauth.nowirecore.notp.hjOtp
import io.belrovel.android.ndualauth.nowirecore.nsecure.nSecure
import io.belrovel.android.ndualauth.nowirecore.nsensor.hjProximity

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * mOtpInfo supplies the HMAC algorithm and the time step for every OTP generated here.
 * mUseProximity is read only by the second init block, so it decides once, at construction,
 * whether a proximity sensor is created.
 */
class OWProxy(
    var mOtpInfo: OWOtpGenInfo,
    var mContext: Context,
    var mUseProximity: Boolean = false
) {
    /**
     * Prefix put on most log lines written by this class.
     */
    val TAG = "[hjjo][OWProxy][eStorm]"

    /**
     * Read only by the private startTagging overloads: Rssi scans in
     * hjBleScanner.ScanMode.Tagging, and RssiNProximity goes to the proximity-gated continuous
     * path.
     */
    enum class Tagging {
        Rssi,
        RssiNProximity
    }

    /**
     * Same preference domain that isFirstRun() and clearReference() open directly, so all three
     * act on one store.
     */
    private val mReference by lazy {
        mContext.getSharedPreferences(OWInfo.Ref.refDomain, Context.MODE_PRIVATE)
    }

    /**
     * Lazy, so the advertiser is created on first use. Because stopSendBle() calls
     * mBleAdvertiser.stop(), calling it before any advertising still creates one.
     */
    private val mBleAdvertiser by lazy {
        log("$TAG lazy initialized - hjBleAdvertiser")
        hjBleAdvertiser(mContext)
    }

    /**
     * Lazy like the advertiser, so stopTagging() and every scan method create the scanner on first
     * use.
     */
    private val mBleScanner by lazy {
        log("$TAG lazy initialized - mBleScanner")
        hjBleScanner(mContext)
    }

    private val mSimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.KOREAN)

    private var mOtp: hjOtp? = null

    /**
     * In-memory copy of the persisted record. Until initialize() replaces it, it holds OWRefData
     * defaults, and any changes made here reach storage only through the explicit putString calls.
     */
    private var mRefData = OWRefData()
    private var mGson = Gson()
    /**
     * Gate for the proximity-checked tagging paths. The proximity callbacks flip it between true
     * and false, and it is never cleared when tagging stops.
     */
    private var mIsNear: Boolean
    /**
     * Null when proximity was not requested at construction. Every use checks it for null first.
     */
    private var mProximity: hjProximity? = null

    /**
     * mPrivateKey and mPublicKey are always set together by getPublicKey() as base64 strings.
     * registerTerminal() reads the private half.
     */
    private lateinit var mPrivateKey : String

    private lateinit var mPublicKey : String

    //For Timer
    var mTimer: Timer? = null

    /**
     * Logs a fixed banner, then Init.init() initializes the Apache XML Security library once per
     * instance, before any other method runs.
     */
    init {
        log("$TAG -------------------------------------------------,")
        log("$TAG - ${this::class.java.simpleName}: BuildConfig")
        log("$TAG -------------------------------------------------.")
        log("$TAG - debug          : false           ")
        log("$TAG - applicationId  : io.belrovel.android.ndualauth.nowirecore  ")
        log("$TAG - buildType      : release      ")
        log("$TAG - flavor         :           ")
        log("$TAG - versionCode    : 20200525    ")
        log("$TAG - versionName    : 0.0.11\n\n")
        Init.init()
    }

    /**
     * mIsNear is declared without an initializer, so this block must assign it on both branches.
     * Without a sensor it starts true, so every gate that tests it passes.
     */
    init{
        if(mUseProximity) {
            mIsNear = false
            mProximity = hjProximity(mContext)
        } else {
            mIsNear = true
            mProximity = null
        }
    }

    /**
     * Has side effects. The first call ever sets the first-run flag and stores an empty record
     * string, so only that call returns true, until clearReference() removes the flag.
     * initialize() relies on this to overwrite the empty string with real JSON.
     */
    fun isFirstRun() : Boolean {
        val reference = mContext.getSharedPreferences(OWInfo.Ref.refDomain, Context.MODE_PRIVATE)
        val alreadyRun = reference!!.getBoolean(OWInfo.Ref.reffirstrunid, false)

        if (alreadyRun) {
            log("$TAG first not run")
            return false
        } else {
            // The two separate apply() calls update the in-memory preference map at once, so the
            // getString in initialize() sees them even before they reach disk.
            reference.edit().putBoolean(OWInfo.Ref.reffirstrunid, true).apply()
            reference.edit().putString(OWInfo.Ref.refdataid, "").apply()

            log("$TAG first run")
            return true
        }
    }

    /**
     * Removes every key, including the first-run flag, so the next initialize() stores defaults
     * again. mRefData in memory is left as it is.
     */
    fun clearReference() {
        mContext.getSharedPreferences(OWInfo.Ref.refDomain, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Null while no key is registered. Otherwise a fresh OWKeyInfo carries the four stored fields,
     * so changing it does not touch mRefData.
     */
    fun getKeyInfo(): OWKeyInfo? {
        if(mRefData.otpKey.length == 0) {
            return null
        }

        val res = OWKeyInfo()
        res.expireDt = mRefData.expireDt
        res.otpId =  mRefData.otpId
        res.otpKey = mRefData.otpKey
        res.serviceName = mRefData.serviceName

        return res
    }

    /**
     * A non-empty otpKey is the only test for a registered terminal here, the same test that
     * getKeyInfo() uses.
     */
    private fun existkey() : Boolean {
        if(mRefData.otpKey.length == 0) {
            return false
        } else {
            return true
        }
    }

    /**
     * Loads the persisted record into mRefData and reports whether a key exists. Only when none
     * exists does it set publicKey, so the server can encrypt a key for registerTerminal(). Any
     * exception is logged and rethrown unchanged.
     */
    fun initialize(): OWResultInitialize {
        val result = OWResultInitialize()
        try {
            if(isFirstRun()) {
                log("$TAG referenceData: empty")
                // On the first launch the serialized default record replaces the empty string that
                // isFirstRun() just stored, so fromJson below gets JSON. For example, first launch
                // gives an empty otpKey, so existkey is false and publicKey is set.
                mReference.edit().putString(OWInfo.Ref.refdataid, mGson.toJson(mRefData)).apply()
            }

            // The "" default only applies when the key is absent. A null result throws
            // IllegalAccessException, which is caught and rethrown below.
            val refjson = mReference.getString(OWInfo.Ref.refdataid, "") ?: throw IllegalAccessException("refjson is null")
            val refdata = mGson.fromJson(refjson, OWRefData::class.java)
            mRefData = refdata
            log("$TAG -------------------------------------------------,")
            log("$TAG - ${this::class.java.simpleName} - ReferenceData")
            log("$TAG -------------------------------------------------.")
            log("$TAG - ${refDataForLog()}                    \n\n")

            if(existkey()) {
                result.existkey = true
                log("$TAG OtpKey is exist")
            } else {
                // getPublicKey() reuses one key pair per instance, so repeated initialize() calls
                // on the same object hand out the same public key.
                result.publicKey = getPublicKey()
                result.existkey = false
                log("$TAG OtpKey is not exist")
            }

            return result
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Returns true or throws; it never returns false. The key is decrypted, stored as a hex string
     * (which startSendBleInternal turns back into bytes), and keyExpire is kept unchanged as
     * expireDt. Nothing shown here checks it.
     */
    fun registerTerminal(serviceName: String, otpId: String, otpKey: String, keyExpire: Int) : Boolean {
        try {
            // mPrivateKey exists only after getPublicKey() has run on this instance. Otherwise the
            // lateinit read throws. The key pair is never persisted, so the encrypted otpKey must
            // come from this instance's public key. If decryption throws, the kept terminal stays
            // as it was.
            mRefData.otpKey = otpKey.decryptRSAToByteArray(mPrivateKey.toPrivateKey()).toHexString()
            mRefData.serviceName = serviceName
            mRefData.otpId = otpId
            mRefData.expireDt = keyExpire

            // Persisted only after all four fields are set, so the stored JSON always holds one
            // complete registration.
            mReference.edit().putString(OWInfo.Ref.refdataid, mGson.toJson(mRefData)).apply()
            log("$TAG refData: ${refDataForLog()}")
            return true
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Generates the RSA pair on the first call only. Later calls return the same base64 public
     * key, and a new OWProxy gets a new pair.
     */
    fun getPublicKey(): String {
        try {
            if(!this::mPublicKey.isInitialized) {
                val keypair = nSecure.RSA.generateKeyPair()
                mPublicKey = keypair.public.keyBase64()
                mPrivateKey = keypair.private.keyBase64()
                log("$TAG pubkey: $mPublicKey")
            }

            return mPublicKey
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Blanks the four fields and persists them, so existkey() and getKeyInfo() then report no
     * terminal. Advertising that is already running is not stopped here.
     */
    fun destroyTerminal() {
        mRefData.otpKey = ""
        mRefData.otpId = ""
        mRefData.expireDt = 0
        mRefData.serviceName = ""
        mReference.edit().putString(OWInfo.Ref.refdataid, mGson.toJson(mRefData)).apply()
    }

    /**
     * Restarts advertising: any earlier timer is stopped, the OTP is advertised at once, and then
     * a timer refreshes it at each time-step boundary. onResult receives the summary string on the
     * main thread each time.
     */
    fun startSendBle(
        onResult: ((String) -> Unit)? = null
    ) {
        if(mTimer != null) {
            stopSendBle()
        }

        // step holds the time-step index of the last advertisement. It is captured by the timer
        // lambda and updated only from the timer thread.
        var step = System.currentTimeMillis() / 1000 / mOtpInfo.timeStep
        //1st call at immediately
        startSendBleInternal(onResult)

        // checks every second and re-advertises once the OTP time step has changed
        mTimer = timer(period = 1000L) {
            val epochSecond = System.currentTimeMillis() / 1000
            // The timer ticks every second, but the OTP is re-advertised only when the epoch
            // second falls in another time step than the last advertisement. With timeStep 30,
            // seconds 90 to 119 are one step, so the first tick from 120 on triggers, even when
            // a late tick passes over second 120 itself.
            if(epochSecond / mOtpInfo.timeStep != step) {
                step = epochSecond / mOtpInfo.timeStep
                startSendBleInternal(onResult)

                log("$TAG refreshOtpTimer - ms: ${epochSecond}")
            }
        }
    }

    /**
     * cancel() stops further ticks and purge() drops cancelled tasks. The advertiser is stopped
     * even when no timer was running.
     */
    fun stopSendBle() {
        try {
            if(mTimer != null) {
                mTimer!!.cancel()
            }
            if(mTimer != null) {
                mTimer!!.purge()
            }
            mTimer = null
            mBleAdvertiser.stop()
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Builds a new OTP for the current time step and replaces the running advertisement with it.
     * It runs on the caller's thread for the first call and on the Timer thread afterwards.
     */
    private fun startSendBleInternal(
        onResult: ((String) -> Unit)? = null
    ) {
        try {
            // Used as an expression without else, so the compiler requires this when to cover
            // every OWHmacAlgo constant. Adding a constant breaks the build until it is mapped
            // here.
            val algo = when (mOtpInfo.algo) {
                OWHmacAlgo.SHA1 -> HmacAlgorithm.SHA1
                OWHmacAlgo.SHA256 -> HmacAlgorithm.SHA256
                OWHmacAlgo.SHA512 -> HmacAlgorithm.SHA512
            }

            // Reverses the hex encoding that registerTerminal() applied to the decrypted key.
            val key = mRefData.otpKey.hexString2ByteArray()

            // A fresh generator each time. generate() works from the current time with this
            // timeStep, so its OTP matches the step computed by the caller.
            val otpGen: hjOtp = hjOtp(key, algo = algo, timeStep = mOtpInfo.timeStep)
            val otp = otpGen.generate()
            // The scanning side gets otpId and otp back from advertisements through
            // OWHelper.parseOWireInfo.
            val uuid = OWHelper.makeOWireServiceUuid(mRefData.otpId, otp)

            // Comma-joined summary handed to onResult: OTP settings JSON, hex key, OTP, service
            // name and UUID. The log line below leaves out the key.
            val res = "${mGson.toJson(mOtpInfo)}, ${mRefData.otpKey}, ${otp},  ${mRefData.serviceName}, ${uuid}"

            log("startSendBle - ${mGson.toJson(mOtpInfo)}, ${otp},  ${mRefData.serviceName}, ${uuid}")

            // The previous advertisement is stopped before the new UUID is started.
            mBleAdvertiser.stop()
            mBleAdvertiser.start(mRefData.serviceName, uuid)

            // Posted to the main dispatcher, so onResult always runs on the main thread, even when
            // this is called from the Timer thread.
            CoroutineScope(Dispatchers.Main).launch {
                if (onResult != null) {
                    onResult(res)
                }
            }
        } catch (e: Exception) {
            loge("exception: ${e.message}")
            throw e
        }
    }

    /**
     * The scanner collects for duration and then hands back a map of devices. Each entry becomes
     * one OWResultTerminalsData. result is set true only inside the loop, so an empty map leaves
     * it at its OWResultGetTerminals default. Three devices give three list entries.
     */
    private fun getTerminalsInternal(serviceName: String, duration: Int, onResult: (OWResultGetTerminals) -> Unit) {
        try {
            mBleScanner.startTimer(duration, serviceName) { devices ->

                val res = OWResultGetTerminals()
                devices.entries.forEach {
                    val owInfo = OWHelper.parseOWireInfo(it.value)
                    res.list.add(OWResultTerminalsData(owInfo.otpId, owInfo.otp, owInfo.rssi))
                    res.result = true
                }

                // Delivered on the main thread, like the advertising callback.
                CoroutineScope(Dispatchers.Main).launch {
                    onResult(res)
                }
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * An empty serviceName falls back to the registered one, stored by registerTerminal().
     */
    fun getTerminals(serviceName: String, duration: Int, onResult: (OWResultGetTerminals) -> Unit) {
        if(serviceName.length==0) {
            getTerminalsInternal(mRefData.serviceName, duration, onResult)
        } else {
            getTerminalsInternal(serviceName, duration, onResult)
        }
    }

    /**
     * Always scans under the registered service name.
     */
    fun getTerminals(duration: Int, onResult: (OWResultGetTerminals) -> Unit) {
        getTerminalsInternal(mRefData.serviceName, duration, onResult)
    }

    /**
     * Starts the sensor, if present, so it keeps mIsNear up to date, then scans continuously. A
     * parsed tag is delivered only while mIsNear is true; otherwise it is dropped and scanning
     * goes on. Without a sensor, mIsNear keeps its initial true, so the first tag is delivered.
     */
    private fun startTaggingContinueInternal(serviceName: String, taggedRssi: Int = -55, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        try {
            if(mProximity != null) {
                mProximity!!.start { proximity ->
                    when (proximity) {
                        hjProximity.Proximity.Near -> {
                            log("$TAG Near")
                            mIsNear = true
                        }
                        hjProximity.Proximity.Far -> {
                            log("$TAG far")
                            mIsNear = false
                        }
                    }
                }
            }

            // taggedRssi, -55 by default, is passed through to the scanner unchanged.
            mBleScanner.startTagging(taggedRssi, hjBleScanner.ScanMode.TaggedContinue, serviceName) { _, result ->
                val owinfo = OWHelper.parseOWireInfo(result)
                val res = OWResultGetTaggingTerminal()
                res.otpId = owinfo.otpId
                res.otp = owinfo.otp
                res.result = true

                if(mIsNear) {
                    log("$TAG Tagged and senssing")
                    // The scan and sensor are stopped before onResult runs.
                    stopTagging()
                    onResult(res)
                }
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Like the overload above, but the caller decides per call whether proximity gates the result.
     * If proximity mode is asked for on an instance built without a sensor, nothing updates
     * mIsNear, so it keeps its initial true and tags pass at once.
     */
    private fun startTaggingContinueInternal(serviceName: String, taggedRssi: Int = -55, isUseProximityMode: Boolean, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        log("$TAG startTaggingContinueInternal, isUseProximityMode : $isUseProximityMode")
        try {
            if(isUseProximityMode) {
                if (mProximity != null) {
                    mProximity!!.start { proximity ->
                        when (proximity) {
                            hjProximity.Proximity.Near -> {
                                log("$TAG Near")
                                mIsNear = true
                            }
                            hjProximity.Proximity.Far -> {
                                log("$TAG far")
                                mIsNear = false
                            }
                        }
                    }
                }
            }

            mBleScanner.startTagging(taggedRssi, hjBleScanner.ScanMode.TaggedContinue, serviceName) { _, result ->
                log("$TAG Tagged startTaggingContinueInternal")
                val owinfo = OWHelper.parseOWireInfo(result)
                val res = OWResultGetTaggingTerminal()
                res.otpId = owinfo.otpId
                res.otp = owinfo.otp
                res.result = true

                // Without proximity mode, mIsNear is ignored and the first tag from the continuous
                // scan is delivered.
                if(isUseProximityMode) {
                    if (mIsNear) {
                        log("$TAG Tagged and senssing")
                        stopTagging()
                        onResult(res)
                    }
                } else {
                    log("$TAG Tagged and senssing")
                    stopTagging()
                    onResult(res)
                }
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Uses the registered service name and the gating chosen at construction.
     */
    fun startTagging(taggedRssi: Int = -55, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingContinueInternal(mRefData.serviceName, taggedRssi, onResult)
    }

    /**
     * An empty serviceName falls back to the registered one. Unlike the isUseProximityMode
     * overload, gating follows mIsNear alone.
     */
    fun startTagging(serviceName: String, taggedRssi: Int = -55, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        if(serviceName.length == 0) {
            startTaggingContinueInternal(mRefData.serviceName, taggedRssi, onResult)
        } else {
            startTaggingContinueInternal(serviceName, taggedRssi, onResult)
        }
    }

    /**
     * Same empty-name fallback, with proximity gating chosen per call.
     */
    fun startTagging(serviceName: String, taggedRssi: Int = -55, isUseProximityMode: Boolean, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        if(serviceName.length == 0) {
            startTaggingContinueInternal(mRefData.serviceName, taggedRssi, isUseProximityMode, onResult)
        } else {
            startTaggingContinueInternal(serviceName, taggedRssi, isUseProximityMode, onResult)
        }
    }

    /**
     * Uses the registered service name. The overloads below pass serviceName as given, with no
     * empty-string fallback.
     */
    fun startTaggingWithOtpId(otpId: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingWithOtpIdInternal(mRefData.serviceName, otpId, taggedRssi, onResult)
    }

    fun startTaggingWithOtpId(serviceName: String, otpId: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingWithOtpIdInternal(serviceName, otpId, taggedRssi, onResult)
    }

    fun startTaggingWithOtpId(serviceName: String, otpId: String, taggedRssi: Int = -55, isUseProximityMode: Boolean, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingWithOtpIdInternal(serviceName, otpId, taggedRssi, isUseProximityMode, onResult)
    }

    /**
     * Uses the registered service name. The next overload passes serviceName as given.
     */
    fun startTaggingWithUuid(uuid: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingWithUuidInternal(mRefData.serviceName, uuid, taggedRssi, onResult)
    }

    fun startTaggingWithUuid(serviceName: String, uuid: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTaggingWithUuidInternal(serviceName, uuid, taggedRssi, onResult)
    }

    /**
     * Filtering by otpId is left to the scanner. The first result it reports stops tagging and is
     * delivered without any proximity check.
     */
    private fun startTaggingWithOtpIdInternal(serviceName: String, otpId: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        try {
            mBleScanner.starTaggingWithOtpId(otpId, taggedRssi, serviceName) { _, result ->
                log("$TAG Tagged with otpId")
                val owinfo = OWHelper.parseOWireInfo(result)
                val res = OWResultGetTaggingTerminal()
                res.otpId = owinfo.otpId
                res.otp = owinfo.otp
                res.result = true

                stopTagging()
                onResult(res)
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Proximity mode here means a continuous scan with this callback doing the otpId match itself.
     * Without proximity mode, the scanner's otpId filter does the matching, so the callback
     * delivers whatever it reports.
     */
    private fun startTaggingWithOtpIdInternal(serviceName: String, otpId: String, taggedRssi: Int = -55, isUseProximityMode: Boolean, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        log("$TAG startTaggingWithOtpIdInternal, isUseProximityMode : $isUseProximityMode")
        try {
            if(isUseProximityMode) {
                if (mProximity != null) {
                    mProximity!!.start { proximity ->
                        when (proximity) {
                            hjProximity.Proximity.Near -> {
                                log("$TAG Near")
                                mIsNear = true
                            }
                            hjProximity.Proximity.Far -> {
                                log("$TAG far")
                                mIsNear = false
                            }
                        }
                    }
                }
            }
            val onTagged: (Int, ScanResult) -> Unit = { _, result ->
                log("$TAG Tagged startTaggingWithOtpIdInternal")
                val owinfo = OWHelper.parseOWireInfo(result)
                val res = OWResultGetTaggingTerminal()
                res.otpId = owinfo.otpId
                res.otp = owinfo.otp
                res.result = true
                if(isUseProximityMode) {
                    // Both must hold: the phone is Near and the advertised otpId equals the
                    // requested one. Other terminals, or a Far reading, drop the result and
                    // scanning goes on.
                    if (mIsNear && owinfo.otpId == otpId) {
                        log("$TAG Tagged and senssing")
                        stopTagging()
                        onResult(res)
                    }
                } else {
                    log("$TAG Tagged and senssing")
                    stopTagging()
                    onResult(res)
                }
            }
            // The otpId scan ends at its first match, so while the phone may still be far the
            // scan goes on (TaggedContinue) and only that otpId is taken.
            if(isUseProximityMode) {
                mBleScanner.startTagging(taggedRssi, hjBleScanner.ScanMode.TaggedContinue, serviceName, onScanResult = onTagged)
            } else {
                mBleScanner.starTaggingWithOtpId(otpId, taggedRssi, serviceName, onScanResult = onTagged)
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Filtering by UUID is left to the scanner. The first match stops tagging and is delivered
     * with no proximity check.
     */
    private fun startTaggingWithUuidInternal(serviceName: String, uuid: String, taggedRssi: Int = -55,  onResult: (OWResultGetTaggingTerminal) -> Unit) {
        try {
            mBleScanner.starTaggingWithUuid(uuid, taggedRssi, serviceName) { _, result ->
                log("$TAG Tagged with uuid")
                val owinfo = OWHelper.parseOWireInfo(result)
                val res = OWResultGetTaggingTerminal()
                res.otpId = owinfo.otpId
                res.otp = owinfo.otp
                res.result = true
                stopTagging()
                onResult(res)
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * With RssiNProximity this goes to the public startTagging(taggedRssi, onResult), which scans
     * under the registered service name. Rssi mode scans in ScanMode.Tagging under serviceName and
     * delivers the first tag.
     */
    private fun startTagging(serviceName: String, mode: Tagging, taggedRssi: Int = -55, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        try{
            if(mode == Tagging.RssiNProximity) {
                startTagging(taggedRssi, onResult)
            } else {
                mBleScanner.startTagging(taggedRssi, hjBleScanner.ScanMode.Tagging, serviceName) { _, result ->
                    val owinfo = OWHelper.parseOWireInfo(result)
                    val res = OWResultGetTaggingTerminal()
                    res.otpId = owinfo.otpId
                    res.otp = owinfo.otp
                    res.result = true

                    log("$TAG tagged")
                    stopTagging()
                    onResult(res)
                }
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }

    /**
     * Uses the registered service name.
     */
    private fun startTagging(mode: Tagging, taggedRssi: Int = -55, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        startTagging(mRefData.serviceName, mode, taggedRssi, onResult)
    }

    /**
     * Called by every tag callback before onResult, and callable by users to cancel. It stops the
     * scanner and, if present, the proximity sensor.
     */
    fun stopTagging() {
        try {
            mUseProximity = false
            mBleScanner.stop()

            if(mProximity != null) {
                mProximity!!.stop()
            }
        } catch (e: Exception) {
            loge("$TAG exception: ${e.message}")
            throw e
        }
    }


    /**
     * Sends a GET built as uri followed directly by the URL-encoded requestData, with no separator
     * added. For example, a uri ending in "data=" with requestData "a b&c" gives "data=a+b%26c".
     * onResult runs on OkHttp's callback thread, not on the main thread.
     */
    fun searchTerminalList(uri: String, requestData: String, onResult: (OWResultGetTaggingTerminal) -> Unit) {
        log("$TAG searchTerminalList() >>> uri = $uri, requestData = $requestData")

        var resData = ""
        val resultParam = OWResultGetTaggingTerminal()

        var url = uri
        url += getURLEncoding(requestData)

        log("$TAG searchTerminalList() >>> url = $url")

        // A new client is built for every call, so no connection pool or settings are shared
        // between requests.
        val client = OkHttpClient.Builder().build()

        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback{
            // On network failure, result is false and extra stays at its default.
            override fun onFailure(call: Call, e: IOException) {
                call.cancel()
                log("$TAG searchTerminalList() return false >>> onFailure: ${e.message}")
                resultParam.result = false
                onResult(resultParam)
            }
            // The body is read in full, then parsed as a JSON object. Anything that is not a JSON
            // object ends in the catch below with result false. A valid object is passed back in
            // extra, re-serialized by JSONObject.
            override fun onResponse(call: Call, response: Response) {
                val result = response.body()!!.string()
                log("$TAG searchTerminalList() >>> onResponse = $result")

                if (!result.isNullOrEmpty()) {
                    try {
                        val jsonObject = JSONObject(result)
                        resData = jsonObject.toString()
                        resultParam.extra = resData
                        resultParam.result = true

                        log("$TAG searchTerminalList() return >>> resData = $resData")
                        onResult(resultParam)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        loge("$TAG searchTerminalList() >>> exception: ${e.message}")
                        resultParam.result = false
                        onResult(resultParam)
                    }
                }
            }
        })
    }

    /**
     * Leaves out otpKey, so the registration logs do not carry the key.
     */
    private fun refDataForLog(): String {
        return "serviceName=${mRefData.serviceName}, otpId=${mRefData.otpId}, expireDt=${mRefData.expireDt}"
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
     * reached in practice.
     */
    private fun getURLEncoding(src: String): String {
        try {
            return URLEncoder.encode(src, "UTF-8")
        }catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return ""
        }
    }
}
