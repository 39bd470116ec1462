/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, with a getter and
 * setter per key and fixed defaults for absent values. checkMigrateData copies entries from the
 * default preferences file into this file and then empties the old one. Setters use apply, so each
 * write is visible in memory at once and reaches disk later.
 */
package com.belrovel.shopcareap.opencard.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's saved values, in one SharedPreferences file.
 */
public class SPManager {

    private static final String PREF_NAME = "opencard_pref";

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_URL_WEBVIEW = "urlWebview";
    private static final String KEY_IS_AUTO_DETECT = "isAutoDetect";
    private static final String KEY_IS_PROXIMITY = "isProximity";
    private static final String KEY_IS_PROXIMITY_NEAR = "isProximityNear";
    private static final String KEY_PUSH_AUTH_EVENT = "pushAuthEvent";
    private static final String KEY_PUSH_TYPE = "pushType";
    private static final String KEY_PUSH_FORMAT = "pushFormat";
    private static final String KEY_PUSH_DATA = "pushData";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SPManager instance = null;

    private final Context mContext;
    private final SharedPreferences mPref;

    private SPManager(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // activity.
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that threads calling at the same time still get one instance. Context
     * arguments after the first call are ignored.
     */
    public static synchronized SPManager getInstance(Context context) {
        if (instance == null) {
            instance = new SPManager(context);
        }
        return instance;
    }

    /**
     * Earlier versions kept these values in the default preferences file. Moves any found there
     * into this file, keeping their types, and removes them from the old one.
     */
    public void checkMigrateData() {
        SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Map<String, ?> oldValues = oldPref.getAll();
        // With nothing in the old file, the method returns at once, so it is cheap to call on
        // every start.
        if (oldValues.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = mPref.edit();
        // Keys keep their old names and overwrite entries of the same name already in this file.
        // Only Boolean, Integer and String values are copied.
        for (Map.Entry<String, ?> entry : oldValues.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        // The copy is applied before the clear, so an interrupted migration finds the old values
        // still present on the next call.
        editor.apply();
        oldPref.edit().clear().apply();
    }

    public String getUserId() {
        // String getters return "" when nothing is saved, boolean ones false.
        return mPref.getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        mPref.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getRegistrationId() {
        return mPref.getString(KEY_REGISTRATION_ID, "");
    }

    public void setRegistrationId(String registrationId) {
        mPref.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public String getUrlWebview() {
        return mPref.getString(KEY_URL_WEBVIEW, "");
    }

    public void setUrlWebview(String url) {
        mPref.edit().putString(KEY_URL_WEBVIEW, url).apply();
    }

    public boolean getIsAutoDetect() {
        return mPref.getBoolean(KEY_IS_AUTO_DETECT, false);
    }

    public void setIsAutoDetect(boolean isAutoDetect) {
        mPref.edit().putBoolean(KEY_IS_AUTO_DETECT, isAutoDetect).apply();
    }

    public boolean getIsProximity() {
        return mPref.getBoolean(KEY_IS_PROXIMITY, false);
    }

    public void setIsProximity(boolean isProximity) {
        mPref.edit().putBoolean(KEY_IS_PROXIMITY, isProximity).apply();
    }

    public boolean getIsProximityNear() {
        return mPref.getBoolean(KEY_IS_PROXIMITY_NEAR, false);
    }

    public void setIsProximityNear(boolean isNear) {
        mPref.edit().putBoolean(KEY_IS_PROXIMITY_NEAR, isNear).apply();
    }

    public String getPushAuthEvent() {
        return mPref.getString(KEY_PUSH_AUTH_EVENT, "");
    }

    public void setPushAuthEvent(String authEvent) {
        mPref.edit().putString(KEY_PUSH_AUTH_EVENT, authEvent).apply();
    }

    public int getPushType() {
        // -1 when nothing is saved, the same value Common.setPushData stores for a missing or
        // non-numeric type.
        return mPref.getInt(KEY_PUSH_TYPE, -1);
    }

    public void setPushType(int type) {
        mPref.edit().putInt(KEY_PUSH_TYPE, type).apply();
    }

    public int getPushFormat() {
        return mPref.getInt(KEY_PUSH_FORMAT, -1);
    }

    public void setPushFormat(int format) {
        mPref.edit().putInt(KEY_PUSH_FORMAT, format).apply();
    }

    public String getPushData() {
        return mPref.getString(KEY_PUSH_DATA, "");
    }

    public void setPushData(String data) {
        mPref.edit().putString(KEY_PUSH_DATA, data).apply();
    }
}
