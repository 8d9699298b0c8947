/*
 * Enum with no constants, so null is its only possible value.
 */
package org.cef.misc;

public enum CefCursorType {
}
