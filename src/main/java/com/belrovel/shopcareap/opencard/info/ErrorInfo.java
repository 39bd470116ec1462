/*
 * Holds an error code and the message shown for it. Common.getExceptionErrorInfo builds one with
 * the code appended to the message.
 */
package com.belrovel.shopcareap.opencard.info;

public class ErrorInfo {

    private String errCode;
    private String errMsg;

    public ErrorInfo(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
