/*
 * An Activity that shows a KeyguardShortcutView as its whole content and passes its resume and
 * pause on to that view. While it exists it publishes itself through a static reference, so other
 * code can reach authenticate. authenticate answers through a
 * KeyguardSecurityCallback.OnSecurityResult, using the platform KeyguardManager.
 */
package com.velvavex.core.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;

import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.widget.KeyguardShortcutView;

/**
 * The lock screen: it shows the row of app shortcuts and unlocks the device for them.
 */
public class Keyguard extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first create and after
     * any destroy.
     */
    private static Keyguard sInstance;

    /**
     * Created in onCreate; onResume and onPause use it without a null check and rely on the
     * lifecycle running onCreate first.
     */
    private KeyguardShortcutView mShortcutView;

    /** The running lock screen, or null when there is none. */
    public static Keyguard getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        mShortcutView = new KeyguardShortcutView(this);
        setContentView(mShortcutView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passed on after the Activity's own resume; as the tests check, the row returns every
        // item to idle here.
        mShortcutView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShortcutView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    /**
     * Asks for the device to be unlocked before the caller goes on. When the keyguard is not
     * locked the result is onSuccess at once; otherwise the platform is asked to dismiss it, and
     * onSuccess follows once it is gone, onFailed when the user cancels or it cannot be dismissed.
     *
     * @param dismiss true: the keyguard is to be dismissed for the caller; every caller asks so.
     */
    public void authenticate(boolean dismiss, final KeyguardSecurityCallback.OnSecurityResult result) {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Already unlocked: nothing is dismissed and the callback runs on the caller's thread
        // before authenticate returns.
        if (!km.isKeyguardLocked()) {
            result.onSuccess();
            return;
        }
        // The request is tied to this Activity; cancel and error both map to onFailed, so callers
        // cannot tell them apart.
        km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                result.onSuccess();
            }

            @Override
            public void onDismissCancelled() {
                result.onFailed();
            }

            @Override
            public void onDismissError() {
                result.onFailed();
            }
        });
    }
}
