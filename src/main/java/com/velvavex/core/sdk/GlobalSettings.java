/*
 * Reads the two global settings that decide whether the lock-screen shortcut row appears and which
 * apps it holds. Both are read fresh from the content resolver on each call; nothing is cached.
 */
package com.velvavex.core.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * The lock-screen shortcut settings, kept in Settings.Global.
 */
public class GlobalSettings {
    /** 1 shows the shortcut row; unset or any other value hides it. */
    private static final String SHOW_SHORTCUT = "keyguard_show_shortcut";
    /** ';'-separated "package/activity" entries. */
    private static final String SHORTCUT_APP_LIST = "keyguard_shortcut_app_list";

    public static boolean isShowShortcut(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), SHOW_SHORTCUT, 0) == 1;
    }

    /** Returns null when no list is set. */
    public static String getShortcutAppList(Context context) {
        // No default applies here, unlike the switch.
        return Settings.Global.getString(context.getContentResolver(), SHORTCUT_APP_LIST);
    }
}
