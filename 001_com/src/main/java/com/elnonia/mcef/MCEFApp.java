package com.elnonia.mcef;

/** Handed out by MCEF.getApp(); there is no Chromium app to configure on Android. */
public final class MCEFApp {
}
