/*
 * Marker interface with no methods, so implementing it needs nothing.
 */
package org.cef.handler;

public interface CefDisplayHandler {
}
