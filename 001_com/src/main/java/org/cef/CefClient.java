package org.cef;

/** Handle returned by MCEFClient.getHandle(); there is no native client behind it on Android. */
public class CefClient {
}
