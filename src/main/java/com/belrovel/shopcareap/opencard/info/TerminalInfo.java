package com.belrovel.shopcareap.opencard.info;

/**
 * A terminal found by a scan (service name, id, otp) or, with the server's answer, also its name,
 * type and the server's JSON for it.
 */
public class TerminalInfo {

    private String originalSrc;
    private String serviceName;
    private String id;
    private String name;
    private String type;
    private String otp;

    public TerminalInfo(String serviceName, String id, String otp) {
        this(null, serviceName, id, null, null, otp);
    }

    public TerminalInfo(String originalSrc, String serviceName, String id, String name, String type, String otp) {
        this.originalSrc = originalSrc;
        this.serviceName = serviceName;
        this.id = id;
        this.name = name;
        this.type = type;
        this.otp = otp;
    }

    public String getOriginalSrc() {
        return originalSrc;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getOtp() {
        return otp;
    }
}
