/*
 * Holds the "data" string taken from a push's auth event, or null.
 */
package com.belrovel.shopcareap.opencard.info;

public class PushEventInfo {

    private String data;

    public PushEventInfo(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
