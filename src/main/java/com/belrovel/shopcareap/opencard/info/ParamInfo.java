package com.belrovel.shopcareap.opencard.info;

/**
 * One key and one value for the page: a string, a non-negative number or a boolean. The unused
 * kinds stay null, -1 and false, which is how WebViewActivity.getJsonDataForParams tells them apart.
 */
public class ParamInfo {

    private String key;
    private String strValue = null;
    private int nValue = -1;
    private boolean bValue = false;

    public ParamInfo(String key, String strValue) {
        this.key = key;
        this.strValue = strValue;
    }

    public ParamInfo(String key, int nValue) {
        this.key = key;
        this.nValue = nValue;
    }

    public ParamInfo(String key, boolean bValue) {
        this.key = key;
        this.bValue = bValue;
    }

    public String getKey() {
        return key;
    }

    public String getStrValue() {
        return strValue;
    }

    public int getnValue() {
        return nValue;
    }

    public boolean isbValue() {
        return bValue;
    }
}
