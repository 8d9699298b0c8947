/*
 * Callback with one boolean argument, whether initialization succeeded.
 */
package com.elnonia.mcef.listeners;

public interface MCEFInitListener {
    void onInit(boolean success);
}
