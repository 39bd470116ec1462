/*
 * Turns an SMS Retriever broadcast into one call on the registered listener: the message on
 * success, onOTPTimeOut on time-out, and an error string otherwise. Without a listener, or for any
 * other action, the broadcast is ignored.
 */
package com.belrovel.shopcareap.opencard.smsreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Reads the SMS Retriever's broadcast and hands the message, the time-out or the error on.
 */
public class SMSReceiver extends BroadcastReceiver {

    public interface OTPReceiveListener {
        void onOTPReceived(String otp);

        void onOTPTimeOut();

        void onOTPReceivedError(String error);
    }

    /**
     * Null until setOTPListener is called.
     */
    private OTPReceiveListener otpListener;

    public void setOTPListener(OTPReceiveListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (otpListener == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }

        Bundle extras = intent.getExtras();
        // A missing extras bundle is treated like a missing status.
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            otpListener.onOTPReceivedError("SMS status missing");
            return;
        }

        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                // The listener gets the whole SMS text, not a code cut out of it.
                otpListener.onOTPReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                break;
            case CommonStatusCodes.TIMEOUT:
                // The retriever gives up after about five minutes without a matching message.
                otpListener.onOTPTimeOut();
                break;
            default:
                // Any other status code is passed on in the error text, for example code 8 as "SMS
                // retriever error : 8".
                otpListener.onOTPReceivedError("SMS retriever error : " + status.getStatusCode());
                break;
        }
    }
}
