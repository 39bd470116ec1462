/*
 * Holds an OTP with its start time and time length. Only the OTP itself has a getter.
 */
package com.belrovel.shopcareap.opencard.info;

public class OtpInfo {

    private String otp;
    private int startTime;
    private int timeLength;

    public OtpInfo(String otp, int startTime, int timeLength) {
        this.otp = otp;
        this.startTime = startTime;
        this.timeLength = timeLength;
    }

    public String getOtp() {
        return otp;
    }
}
