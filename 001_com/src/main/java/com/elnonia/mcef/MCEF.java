/*
 * Provides one shared client and app, always reports itself initialized, and calls any init
 * listener right away with true. A null listener is ignored.
 */
package com.elnonia.mcef;

import com.elnonia.mcef.listeners.MCEFInitListener;

public class MCEF {
    private static final MCEFClient CLIENT = new MCEFClient();
    private static final MCEFApp APP = new MCEFApp();

    public static boolean isInitialized() { return true; }
    public static MCEFClient getClient() { return CLIENT; }
    public static MCEFApp getApp() { return APP; }
    public static void scheduleForInit(MCEFInitListener listener) {
        if (listener != null) listener.onInit(true);
    }
}
