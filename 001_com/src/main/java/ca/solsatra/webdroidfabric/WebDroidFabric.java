/*
 * At client start, launches the Android bridge server. Through reflection, it sets the static
 * homepage field of the web display config to DEFAULT_URL when that field is not a string, is
 * blank, or is the built-in main page. Any failure there, such as a missing class or field, is
 * logged and startup continues.
 */
package ca.solsatra.webdroidfabric;

import ca.solsatra.webdisplaysandroid.AndroidBrowserBridge;

import java.lang.reflect.Field;

import net.fabricmc.api.ClientModInitializer;

public final class WebDroidFabric implements ClientModInitializer {
    public static final String DEFAULT_URL = "https://www.youtube.com/@sample-channel";

    @Override
    public void onInitializeClient() {
        AndroidBrowserBridge.start();
        try {
            Class<?> configClass = Class.forName("net.meltavik.wd.config.ModConfig");
            Field homepage = configClass.getField("homepage");
            Object current = homepage.get(null);
            if (!(current instanceof String value) || value.isBlank()
                    || "mod://webdisplays/main.html".equals(current)) {
                homepage.set(null, DEFAULT_URL);
                System.out.println("[Web Droid Fabric 26.2] Default new-screen homepage: " + DEFAULT_URL);
            }
        } catch (Throwable ex) {
            System.err.println("[Web Droid Fabric 26.2] Homepage not configured: " + ex);
        }
        System.out.println("[Web Droid Fabric 26.2] Android WebView compatibility shim 2.0.1 active");
    }
}
