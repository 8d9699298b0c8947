/*
 * Implements CefBrowser by forwarding commands to AndroidBrowserBridge instead of running a local
 * engine, and keeps the URL, size and bridge id the host needs. createImmediately registers the
 * browser and sends the create message once. After that, resize, focus, navigation and scripts go
 * to the host until close unregisters the browser and releases its renderer. Before creation,
 * resize and loadURL only update local fields, which the create message then carries. Frames from
 * the host reach the page through the renderer returned by getRenderer.
 */
package com.elnonia.mcef;

import ca.solsatra.webdisplaysandroid.AndroidBrowserBridge;

import com.elnonia.mcef.listeners.MCEFCursorChangeListener;

import org.cef.browser.CefBrowser;
import org.cef.misc.CefCursorType;

public class MCEFBrowser implements CefBrowser {
    private final MCEFRenderer renderer = new MCEFRenderer();
    private final boolean transparent;
    private String url;
    private int width = 512;
    private int height = 288;
    /**
     * Stays 0 until createImmediately registers, since the bridge never hands out 0.
     */
    private int bridgeId;
    private boolean created;
    private boolean closed;
    private MCEFCursorChangeListener cursorChangeListener;

    public MCEFBrowser(MCEFClient client, String url, boolean transparent) {
        this.url = url == null ? "about:blank" : url;
        this.transparent = transparent;
    }

    public void setCloseAllowed() { }

    /**
     * Registers before create so that getBridgeId is already set when the create message is built.
     */
    public void createImmediately() {
        if (created) return;
        created = true;
        bridgeId = AndroidBrowserBridge.register(this);
        AndroidBrowserBridge.create(this);
    }

    public MCEFRenderer getRenderer() { return renderer; }
    public int getBridgeId() { return bridgeId; }
    public String getUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isTransparent() { return transparent; }

    public void resize(int width, int height) {
        // Clamped to the bridge's frame limits, so resize(2000, 0) stores 1024 × 1.
        this.width = Math.min(1024, Math.max(1, width));
        this.height = Math.min(768, Math.max(1, height));
        if (created && !closed) AndroidBrowserBridge.resize(bridgeId, this.width, this.height);
    }

    @Override public void close(boolean force) {
        if (!closed) {
            // closed is set first, so repeated close calls unregister and release only once.
            closed = true;
            AndroidBrowserBridge.unregister(bridgeId);
            renderer.release();
        }
    }

    @Override public void setFocus(boolean focused) {
        if (created && !closed) AndroidBrowserBridge.focus(bridgeId, focused);
    }

    @Override public void loadURL(String url) {
        this.url = url == null ? "about:blank" : url;
        if (created && !closed) AndroidBrowserBridge.navigate(bridgeId, this.url);
    }

    @Override public void executeJavaScript(String code, String scriptUrl, int line) {
        if (created && !closed) AndroidBrowserBridge.js(bridgeId, code);
    }

    /**
     * Input calls are not gated on created or closed. Mouse action codes are 0 for move, 1 for
     * press and 2 for release.
     */
    public void sendMouseMove(int x, int y) { AndroidBrowserBridge.mouse(bridgeId, (byte) 0, x, y, 0); }
    public void sendMousePress(int x, int y, int button) { AndroidBrowserBridge.mouse(bridgeId, (byte) 1, x, y, button); }
    public void sendMouseRelease(int x, int y, int button) { AndroidBrowserBridge.mouse(bridgeId, (byte) 2, x, y, button); }
    /**
     * Only the scroll amount is sent, scaled by -120 and rounded, with x sent as 0. An amount of
     * 1.0 becomes -120 and 0.5 becomes -60.
     */
    public void sendMouseWheel(int x, int y, double amount, int mods) { AndroidBrowserBridge.wheel(bridgeId, 0, (int) Math.round(amount * -120)); }
    /**
     * Key action codes 0 (press) and 1 (release) carry the key code with character '\0'. Code 2
     * (typed) carries the character with key code 0.
     */
    public void sendKeyTyped(char c, int mods) { AndroidBrowserBridge.key(bridgeId, (byte) 2, 0, mods, c); }
    public void sendKeyPress(int keyCode, long scanCode, int mods) { AndroidBrowserBridge.key(bridgeId, (byte) 0, keyCode, mods, '\0'); }
    public void sendKeyRelease(int keyCode, long scanCode, int mods) { AndroidBrowserBridge.key(bridgeId, (byte) 1, keyCode, mods, '\0'); }
    public void setCursor(CefCursorType type) { }
    public void setCursorChangeListener(MCEFCursorChangeListener listener) { this.cursorChangeListener = listener; }
    /**
     * Cursor changes reach the listener only through notifyCursor, since setCursor does nothing.
     */
    public void notifyCursor(int cefCursorId) { if (cursorChangeListener != null) cursorChangeListener.onCursorChange(cefCursorId); }
}
