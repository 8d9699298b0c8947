/*
 * Callback with one int argument, the cursor id the browser reports.
 */
package com.elnonia.mcef.listeners;

public interface MCEFCursorChangeListener {
    void onCursorChange(int cefCursorId);
}
