/*
 * Blocks the app behind a layout while there is no connection, and finishes itself once
 * Common.isConnectedNetwork reports one. It listens for connectivity broadcasts through Common's
 * single shared receiver slot only between onResume and onPause. It also checks the state once on
 * every resume.
 */
package com.belrovel.shopcareap.opencard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.common.BaseActivity;
import com.belrovel.shopcareap.opencard.common.Common;

/**
 * Says that the network is down, and returns to the screen that opened it once it is back.
 */
public class ValidNetworkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valid_network);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering replaces any receiver another screen left in Common's one slot. onPause
        // removes it, so no broadcast reaches this activity while it is hidden.
        Common.registerReceiverNetworkChanged(this, mNetworkChangeReceiver);
        // A connection that came back while this screen was paused sent its broadcast with nobody
        // listening, so the state is also checked directly here.
        finishIfConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Common.unRegisterReceiverNetworkChanged(this);
    }

    private void finishIfConnected() {
        if (Common.isConnectedNetwork(this)) {
            L.d("ValidNetworkActivity >>> network is back");
            finish();
        }
    }

    /**
     * Each connectivity broadcast re-checks the current state instead of reading the intent, so a
     * broadcast about a lost network just leaves the screen up.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishIfConnected();
        }
    };
}
