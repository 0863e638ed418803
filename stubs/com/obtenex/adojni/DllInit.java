/*
 * Never loaded; runRoyaltyFree does nothing.
 */
package com.obtenex.adojni;

/**
 * Stand-in for the Windows ADO bridge's native library loader. The library is Windows only and is
 * not loaded here.
 */
public class DllInit {

    public static boolean isLoaded() {
        return false;
    }

    public static void runRoyaltyFree(long code) {
    }
}
