/*
 * Pairs an OTP id with an OTP value. Both are set once in the constructor and are only read
 * afterwards.
 */
package com.belrovel.shopcareap.opencard.info;

public class SignalInfo {

    private String otpId;
    private String otp;

    public SignalInfo(String otpId, String otp) {
        this.otpId = otpId;
        this.otp = otp;
    }

    public String getOtpId() {
        return otpId;
    }

    public String getOtp() {
        return otp;
    }
}
