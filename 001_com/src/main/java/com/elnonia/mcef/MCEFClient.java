/*
 * Wraps one CefClient and keeps a single display handler, each add replacing the last. Load
 * handlers are accepted but not stored.
 */
package com.elnonia.mcef;

import org.cef.CefClient;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefLoadHandler;

public final class MCEFClient {
    private final CefClient client = new CefClient();
    private CefDisplayHandler display;

    public CefClient getHandle() { return client; }
    public void addDisplayHandler(CefDisplayHandler handler) { this.display = handler; }
    public void addLoadHandler(CefLoadHandler handler) { }
    public CefDisplayHandler getDisplayHandler() { return display; }
}
