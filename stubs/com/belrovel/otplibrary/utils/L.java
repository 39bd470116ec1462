// Stand-in for the maker's OTP library logger (com.belrovel.otplibrary.utils.L), which is not
// served: each line goes to Android's log and, once the library knows the application context
// (OTP.initialize), is appended to otplib.log in the app's external files folder, the file that
// the app's LogActivity shows.
package com.belrovel.otplibrary.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class L {

    private static final String TAG = "OTPLib";
    private static final String LOG_FILE_NAME = "otplib.log";

    private static Context sContext;

    /**
     * Called by OTP.initialize. Until then lines go to Android's log only.
     */
    public static synchronized void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
        writeFile("I", msg);
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
        writeFile("D", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
        writeFile("E", msg);
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
        writeFile("W", msg);
    }

    // Synchronized because the app logs from OkHttp threads as well as the main thread.
    private static synchronized void writeFile(String level, String msg) {
        if (sContext == null) {
            return;
        }

        File dir = sContext.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(dir, LOG_FILE_NAME), true)) {
            writer.write(time + " " + level + "/" + TAG + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + LOG_FILE_NAME + ": " + e.getMessage());
        }
    }
}
