/*
 * Each of the three constructors sets the type and the result, plus at most one of code or data,
 * leaving the other at its default.
 */
package com.belrovel.shopcareap.opencard.info;

import org.json.JSONObject;

/**
 * One answer to the page: its type, result, error code (empty on success) and data.
 */
public class WebResultInfo {

    private String type;
    private boolean bValue;
    /**
     * Stays empty unless the constructor taking a code is used.
     */
    private String code = "";
    /**
     * Starts as an empty object, so getJsonData gives non-null data for the two constructors that
     * take no JSON.
     */
    private JSONObject jsonData = new JSONObject();

    public WebResultInfo(String type, boolean bValue) {
        this.type = type;
        this.bValue = bValue;
    }

    public WebResultInfo(String type, boolean bValue, JSONObject jsonData) {
        this(type, bValue);
        // Replaces the default after this(type, bValue) has run. A null argument is stored as
        // given.
        this.jsonData = jsonData;
    }

    public WebResultInfo(String type, boolean bValue, String code) {
        this(type, bValue);
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public boolean isbValue() {
        return bValue;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }
}
