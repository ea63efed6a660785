/*
 * Outcome normalized from a result's subtype and error flag. UNKNOWN covers unrecognized subtypes.
 */
package com.alnevio.sdk.message;

public enum ResultOutcome {
    SUCCESS,
    ERROR,
    UNKNOWN
}
