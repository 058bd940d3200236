/*
 * Holds the result interface through which Keyguard.authenticate reports whether the unlock went
 * through.
 */
package com.velvavex.core.sdk;

/**
 * Callbacks of the keyguard's security check.
 */
public interface KeyguardSecurityCallback {
    /** The answer to Keyguard.authenticate. */
    interface OnSecurityResult {
        void onSuccess();

        void onFailed();
    }
}
