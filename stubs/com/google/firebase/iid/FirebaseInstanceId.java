// Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), whose token
// comes from Google's servers and cannot be had here: getToken() gives this install's token, made
// once at random and kept in SharedPreferences. Like Firebase, it learns the application context
// from a manifest ContentProvider (com.google.firebase.provider.FirebaseInitProvider); until then
// getToken() returns null.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_iid_stub";
    private static final String KEY_TOKEN = "token";
    private static final int TOKEN_BYTES = 32;

    private static FirebaseInstanceId sInstance;
    private static Context sContext;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * Called by FirebaseInitProvider when the app's process starts.
     */
    public static synchronized void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * This install's token, or null while no context is known.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (sContext == null) {
                return null;
            }

            SharedPreferences prefs = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[TOKEN_BYTES];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return token;
        }
    }
}
