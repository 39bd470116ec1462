// Stand-in for the maker's OTP library (com.belrovel.otplibrary.libotp.OTP), which is not served:
// written from the app's calls only. It keeps the registered user, a secret it makes and the push
// id in the app's SharedPreferences, makes time-based OTPs (RFC 6238) from that secret, and answers
// each call with a JSON string {"result","errorCode","errorMsg","data"} posted to the main thread.
// A registration is valid for CERT_VALID_DAYS days from its date; getExpireDate and requestOtp
// refuse once it has run out.
package com.belrovel.otplibrary.libotp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrovel.otplibrary.LibCommon.OtpResult;
import com.belrovel.otplibrary.utils.L;
import com.zenmezo.kotlinonetimepassword.HmacAlgorithm;
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordConfig;
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator;

import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.ExtKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OTP {

    public enum AppBundleType {
        AP_Enterprise
    }

    public enum OtpType {
        UserOtp
    }

    /** Days a registration (its certificate) stays valid, counted from the registration date. */
    public static final int CERT_VALID_DAYS = 365;

    public static final String ERR_NONE = "0";
    public static final String ERR_INVALID_INIT_DATA = "1001";
    public static final String ERR_NOT_INITIALIZED = "1002";
    public static final String ERR_NOT_REGISTERED = "1003";
    public static final String ERR_CERT_EXPIRED = "1004";

    private static final int OTP_DIGITS = 6;
    private static final int OTP_STEP_SECONDS = 60;
    private static final int SECRET_BYTES = 20;

    private static final String PREFS_NAME = "otplib_stub_state";
    private static final String KEY_PHONE_NO = "phoneNo";
    private static final String KEY_USER_PW = "userPw";
    private static final String KEY_REGISTER_TIME = "registerTime";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_PUSH_ID = "pushId";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Marks what requestOtp posts, so that stopOtp removes only those.
    private final Object mOtpRequestToken = new Object();
    private boolean mInitialized = false;

    public OTP() {
    }

    /**
     * Checks initData ({"appProductCode":"..."}, non-empty) and answers result true, or false with
     * ERR_INVALID_INIT_DATA.
     */
    public void initialize(Activity activity, AppBundleType appBundleType, String initData, OtpResult otpResult) {
        if (activity == null || appBundleType == null || otpResult == null) {
            throw new InvalidParameterException("activity, appBundleType and otpResult are required");
        }

        L.setContext(activity);
        L.i("[OTP] initialize(), appBundleType : " + appBundleType + ", initData : " + initData);

        String appProductCode = "";
        if (initData != null) {
            try {
                appProductCode = new JSONObject(initData).optString("appProductCode", "");
            } catch (JSONException e) {
                L.e("[OTP] initialize() >>> initData is not JSON : " + e.getMessage());
            }
        }

        if (appProductCode.isEmpty()) {
            mInitialized = false;
            answer(otpResult, makeResult(false, ERR_INVALID_INIT_DATA, "Invalid init data: appProductCode is required", null), null);
            return;
        }

        mInitialized = true;
        answer(otpResult, makeResult(true, ERR_NONE, "", null), null);
    }

    public boolean checkRegisteredUser(Context context) {
        boolean registered = isRegistered(getPrefs(context));
        L.i("[OTP] checkRegisteredUser() >>> " + registered);
        return registered;
    }

    /**
     * Answers at once: {"result":true,...,"data":{"remainDay":N}} with N the days left of the
     * registration's validity, or result false once N <= 0 (ERR_CERT_EXPIRED), with no registered
     * user (ERR_NOT_REGISTERED) or before initialize (ERR_NOT_INITIALIZED).
     */
    public String getExpireDate(Context context) {
        L.i("[OTP] getExpireDate()");
        String result;
        if (!mInitialized) {
            result = makeResult(false, ERR_NOT_INITIALIZED, "OTP library is not initialized", null);
        } else {
            SharedPreferences prefs = getPrefs(context);
            if (!isRegistered(prefs)) {
                result = makeResult(false, ERR_NOT_REGISTERED, "No registered user", null);
            } else {
                long remainDay = getRemainDay(prefs);
                if (remainDay <= 0) {
                    result = makeResult(false, ERR_CERT_EXPIRED, getExpiredMessage(prefs), null);
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("remainDay", remainDay);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result = makeResult(true, ERR_NONE, "", data);
                }
            }
        }
        L.d("[OTP] getExpireDate() >>> " + result);
        return result;
    }

    /**
     * Keeps pushId (replacing savedPushId, which may be empty on a first run).
     */
    public void setPushId(Context context, String pushId, String savedPushId, OtpResult otpResult) {
        if (context == null || otpResult == null) {
            throw new InvalidParameterException("context and otpResult are required");
        }
        if (pushId == null || pushId.isEmpty()) {
            throw new InvalidParameterException("pushId is null or empty");
        }

        L.i("[OTP] setPushId(), pushId : " + pushId + ", savedPushId : " + savedPushId);
        if (!mInitialized) {
            answer(otpResult, makeResult(false, ERR_NOT_INITIALIZED, "OTP library is not initialized", null), null);
            return;
        }

        getPrefs(context).edit().putString(KEY_PUSH_ID, pushId).apply();
        answer(otpResult, makeResult(true, ERR_NONE, "", null), null);
    }

    /**
     * registerData: {"otpMobileAddr","otpMobilePort","provisionAddr","provisionPort","phoneNo",
     * "tempPw","userPw"}; phoneNo and userPw are required. Keeps the user, today's date and a new
     * random secret, replacing any earlier registration.
     */
    public void registerUser(Context context, String registerData, OtpResult otpResult) {
        if (context == null || otpResult == null) {
            throw new InvalidParameterException("context and otpResult are required");
        }
        if (registerData == null || registerData.isEmpty()) {
            throw new InvalidParameterException("registerData is null or empty");
        }

        JSONObject jsonData;
        try {
            jsonData = new JSONObject(registerData);
        } catch (JSONException e) {
            throw new InvalidParameterException("registerData is not JSON : " + e.getMessage());
        }

        String phoneNo = jsonData.optString("phoneNo", "");
        String userPw = jsonData.optString("userPw", "");
        if (phoneNo.isEmpty()) {
            throw new InvalidParameterException("phoneNo is required");
        }
        if (userPw.isEmpty()) {
            throw new InvalidParameterException("userPw is required");
        }

        L.i("[OTP] registerUser(), phoneNo : " + phoneNo
                + ", otpMobile : " + jsonData.optString("otpMobileAddr") + ":" + jsonData.optString("otpMobilePort")
                + ", provision : " + jsonData.optString("provisionAddr") + ":" + jsonData.optString("provisionPort"));
        if (!mInitialized) {
            answer(otpResult, makeResult(false, ERR_NOT_INITIALIZED, "OTP library is not initialized", null), null);
            return;
        }

        byte[] secret = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(secret);

        getPrefs(context).edit()
                .putString(KEY_PHONE_NO, phoneNo)
                .putString(KEY_USER_PW, userPw)
                .putLong(KEY_REGISTER_TIME, System.currentTimeMillis())
                .putString(KEY_SECRET, ExtKt.toHexString(secret))
                .apply();

        answer(otpResult, makeResult(true, ERR_NONE, "", null), null);
    }

    /**
     * Answers data {"otp":"123456","startTime":<start of the current step, epoch seconds>,
     * "timeLength":60}: a 6-digit HMAC-SHA1 TOTP of the registered secret.
     */
    public void requestOtp(Context context, OtpType otpType, OtpResult otpResult) {
        if (context == null || otpType == null || otpResult == null) {
            throw new InvalidParameterException("context, otpType and otpResult are required");
        }

        L.i("[OTP] requestOtp(), otpType : " + otpType);
        if (!mInitialized) {
            answer(otpResult, makeResult(false, ERR_NOT_INITIALIZED, "OTP library is not initialized", null), mOtpRequestToken);
            return;
        }

        SharedPreferences prefs = getPrefs(context);
        if (!isRegistered(prefs)) {
            answer(otpResult, makeResult(false, ERR_NOT_REGISTERED, "No registered user", null), mOtpRequestToken);
            return;
        }
        if (getRemainDay(prefs) <= 0) {
            answer(otpResult, makeResult(false, ERR_CERT_EXPIRED, getExpiredMessage(prefs), null), mOtpRequestToken);
            return;
        }

        byte[] secret = ExtKt.hexString2ByteArray(prefs.getString(KEY_SECRET, ""));
        TimeBasedOneTimePasswordConfig config = new TimeBasedOneTimePasswordConfig(
                OTP_STEP_SECONDS, TimeUnit.SECONDS, OTP_DIGITS, HmacAlgorithm.SHA1);
        TimeBasedOneTimePasswordGenerator generator = new TimeBasedOneTimePasswordGenerator(secret, config);

        long now = System.currentTimeMillis();
        String otp = generator.generate(new Date(now));
        long startTime = (now / 1000) / OTP_STEP_SECONDS * OTP_STEP_SECONDS;

        JSONObject data = new JSONObject();
        try {
            data.put("otp", otp);
            data.put("startTime", (int) startTime);
            data.put("timeLength", OTP_STEP_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(otpResult, makeResult(true, ERR_NONE, "", data), mOtpRequestToken);
    }

    /**
     * Drops the answers of requestOtp calls that have not been delivered yet.
     */
    public void stopOtp() {
        L.i("[OTP] stopOtp()");
        mHandler.removeCallbacksAndMessages(mOtpRequestToken);
    }

    /**
     * Drops the initialized state and any undelivered answers; the kept user stays.
     */
    public void destroy(Context context) {
        L.i("[OTP] destroy()");
        mInitialized = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void answer(final OtpResult otpResult, final String returnJson, Object token) {
        L.d("[OTP] result : " + returnJson);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                otpResult.onReceiveResult(returnJson);
            }
        }, token, SystemClock.uptimeMillis());
    }

    private static String makeResult(boolean result, String errorCode, String errorMsg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("errorCode", errorCode);
            json.put("errorMsg", errorMsg);
            json.put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isRegistered(SharedPreferences prefs) {
        return prefs.getString(KEY_PHONE_NO, null) != null && prefs.getString(KEY_SECRET, null) != null;
    }

    // CERT_VALID_DAYS minus the whole days since registration: CERT_VALID_DAYS on the day of
    // registration, 0 once CERT_VALID_DAYS days have passed.
    private static long getRemainDay(SharedPreferences prefs) {
        long registerTime = prefs.getLong(KEY_REGISTER_TIME, 0);
        long elapsedDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - registerTime);
        return CERT_VALID_DAYS - elapsedDays;
    }

    private static String getExpiredMessage(SharedPreferences prefs) {
        long registerTime = prefs.getLong(KEY_REGISTER_TIME, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String expireDate = format.format(new Date(registerTime + TimeUnit.DAYS.toMillis(CERT_VALID_DAYS)));
        return "The certificate has expired (" + expireDate + ")";
    }
}
