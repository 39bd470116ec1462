// Stand-in for the maker's OTP library (com.belrovel.otplibrary), which is not served: only the
// callback interface the app implements is here. Results are JSON strings; see OTP for their shape.
package com.belrovel.otplibrary;

public class LibCommon {

    /**
     * Receives one result of an OTP call, on the main thread.
     */
    public interface OtpResult {
        void onReceiveResult(String returnJson);
    }
}
