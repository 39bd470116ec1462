/*
 * Handles each incoming push by storing its data map through Common.setPushData. It then starts
 * WebViewActivity with an extra saying it was opened by a push.
 */
package com.belrovel.shopcareap.opencard.service;

import android.content.Intent;

import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.WebViewActivity;
import com.belrovel.shopcareap.opencard.common.Common;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's pushes: keeps the message's data for WebViewActivity and opens it.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        L.i("onMessageReceived() >>> data : " + remoteMessage.getData());

        // Saved before the activity starts, so the activity can read the push from SPManager. An
        // empty data map stores "" and -1.
        Common.setPushData(this, remoteMessage.getData());

        Intent intent = new Intent(this, WebViewActivity.class);
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP hands the
        // intent to an existing top instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("RECEIVE_STATUS_FROM_GCM", true);
        startActivity(intent);
    }
}
