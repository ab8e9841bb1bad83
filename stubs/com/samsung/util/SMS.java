/*
 * Stand-in for the handset's SMS API (com.samsung.util), a device and billing service that is
 * not available here. It answers unpaid: every send fails with an IOException, unless a test's
 * own call to setPaid(true) has switched it to paid. When paid it keeps the last message sent.
 */
package com.samsung.util;

import java.io.IOException;

public final class SMS {
    private static boolean paid = false;
    private static SM lastSent;

    private SMS() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static void send(SM message) throws IOException {
        if (!paid) {
            throw new IOException("SMS billing is not available");
        }
        lastSent = message;
    }

    /** For tests only: nothing in the game calls this. */
    public static void setPaid(boolean value) {
        paid = value;
        lastSent = null;
    }

    public static SM lastSent() {
        return lastSent;
    }
}
