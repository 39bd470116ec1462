/*
 * Reads the whole log file from the app's external files directory once, in onCreate, and shows it
 * as text in one TextView. The view reflects the file as it was when the screen opened.
 */
package com.belrovel.shopcareap.opencard.log;

import android.os.Bundle;
import android.widget.TextView;

import com.belrovel.shopcareap.opencard.R;
import com.belrovel.shopcareap.opencard.common.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows the log file that the OTP library's L keeps.
 */
public class LogActivity extends BaseActivity {

    private static final String LOG_FILE_NAME = "otplib.log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        TextView tvLog = findViewById(R.id.tvLog);
        // getExternalFilesDir(null) is the app-specific external directory. The name must match
        // the file the logger writes.
        File logFile = new File(getExternalFilesDir(null), LOG_FILE_NAME);
        try {
            // Reads the whole file into memory at once and decodes it as UTF-8.
            tvLog.setText(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A missing or unreadable file shows the exception text in place of the log.
            tvLog.setText(e.toString());
        }
    }
}
