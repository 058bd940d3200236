/*
 * Abstract base for a shortcut icon. Subclasses decide how the press state, the badge number and
 * the drag distance are drawn, while the ImageView base holds the icon drawable.
 */
package com.velvavex.core.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon of one lock-screen shortcut: it shows the press, the drag distance and a badge.
 */
public abstract class KeyguardShortcutItemView extends ImageView {
    public KeyguardShortcutItemView(Context context) {
        super(context);
    }

    public KeyguardShortcutItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onPressed(boolean isPressed);

    public abstract void setBadgeCount(int count);

    /** 0.0 is the icon's centre, 1.0 the farthest drag that still keeps the icon. */
    public abstract void setDistanceRatio(double ratio);
}
