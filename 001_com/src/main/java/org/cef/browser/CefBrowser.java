/*
 * Declares browser calls: close, focus, URL navigation and script execution.
 */
package org.cef.browser;

public interface CefBrowser {
    void close(boolean force);
    void setFocus(boolean focused);
    void loadURL(String url);
    void executeJavaScript(String code, String url, int line);
}
