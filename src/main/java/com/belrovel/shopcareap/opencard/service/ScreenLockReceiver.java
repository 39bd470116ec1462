package com.belrovel.shopcareap.opencard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrovel.otplibrary.utils.L;

/**
 * Logs the screen turning off and on and the user unlocking it.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d("ScreenLockReceiver >>> " + intent.getAction());
    }
}
