/*
 * Stand-in for the handset's SMS API (com.samsung.util), a device and billing service that is
 * not available here. A short message: its destination address and its text.
 */
package com.samsung.util;

public class SM {
    private String destAddress;
    private String data;

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
