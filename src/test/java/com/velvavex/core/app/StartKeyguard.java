/*
 * A Robolectric test that doubles as a runnable start-up. It fakes the host's package manager and
 * global settings, runs Keyguard through setup, reports the shortcuts the row built and saves a
 * screenshot. KeyguardShortcutViewTest shares its static helpers and calls them in the same order.
 * install and setSettings run before the Activity starts, since the row is built from them during
 * setup. draw runs only after setup has attached and laid out the window.
 */
package com.velvavex.core.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.velvavex.core.sdk.widget.KeyguardShortcutView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start under Robolectric, which stands in for the Android host: it installs the
 * four apps of the view's fixed list, turns the shortcut switch on with the list given by
 * -Dshortcuts (default: the fixed list), starts the lock screen, prints the shortcuts it shows
 * and writes the screen to target/keyguard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKeyguard {
    /** The fixed list of KeyguardShortcutView.refreshShortcuts and updateShortcutView. */
    public static final String FIXED_LIST = "com.android.mms/com.android.mms.ui.ConversationComposer;"
            + "com.sec.android.app.sbrowser/com.sec.android.app.sbrowser.SBrowserMainActivity;"
            + "com.android.contacts/com.android.contacts.activities.PeopleActivity;"
            + "com.android.contacts/com.android.contacts.activities.DialtactsActivity";

    /**
     * The host's part: each "package/activity" entry becomes an installed launcher activity (icon
     * id 0).
     */
    public static void install(String list) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Split on ';' as in the setting's format; each entry must hold a '/', or
        // unflattenFromString gives null.
        for (String entry : list.split(";")) {
            ComponentName component = ComponentName.unflattenFromString(entry);
            // IfNotPresent lets two entries or repeated calls name the same component. The
            // launcher filter makes each entry resolve as a main launcher activity.
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, launcher);
        }
    }

    /** The host's settings: the shortcut switch (1 on) and the list, left unset when null. */
    public static void setSettings(int show, String list) {
        Context context = RuntimeEnvironment.getApplication();
        // The raw keys match GlobalSettings' constants, which are private there and so cannot be
        // referenced.
        Settings.Global.putInt(context.getContentResolver(), "keyguard_show_shortcut", show);
        // Null skips the write, so the key keeps what it held before, which is unset at the start
        // of a test.
        if (list != null) {
            Settings.Global.putString(context.getContentResolver(), "keyguard_shortcut_app_list", list);
        }
    }

    /** The shortcut row that the lock screen shows as its content. */
    public static KeyguardShortcutView row(Keyguard keyguard) {
        // Keyguard passes the row to setContentView, which puts it as the only child of the
        // content frame, so child 0 is the row.
        ViewGroup content = keyguard.findViewById(android.R.id.content);
        return (KeyguardShortcutView) content.getChildAt(0);
    }

    /**
     * Draws a view as the host's frames would show it: the first frame starts the fades that are
     * pending, and the second is drawn once they have run. Each frame carries its time, as the
     * host's ViewRootImpl sets it before drawing.
     */
    public static Bitmap draw(View view) {
        // Sized from the view's layout: the view must already be laid out, or the zero width makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 2; frame++) {
            if (frame > 0) {
                // 400 ms of main-looper time lets the animations started by the first frame finish
                // before the second one is drawn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            // mAttachInfo is only present once the view is attached to a window, so draw works
            // only on an attached view.
            Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            // Cleared each frame so the second picture is not drawn over the first.
            bitmap.eraseColor(Color.TRANSPARENT);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    @Test
    public void start() throws IOException {
        // Only the fixed list is installed, so entries given in -Dshortcuts outside it do not
        // resolve; as the view test shows, such entries are dropped from the row.
        install(FIXED_LIST);
        setSettings(1, System.getProperty("shortcuts", FIXED_LIST));

        // setup drives the Activity through create, start and resume and makes it visible, so the
        // row exists once this returns.
        Keyguard keyguard = Robolectric.buildActivity(Keyguard.class).setup().get();

        KeyguardShortcutView row = row(keyguard);
        // Every child of the row is taken to be a ShortcutItem; the cast throws otherwise.
        for (int i = 0; i < row.getChildCount(); i++) {
            KeyguardShortcutView.ShortcutItem item = (KeyguardShortcutView.ShortcutItem) row.getChildAt(i);
            System.out.println("shortcut: " + item.getPkgName() + "/" + item.getClassName());
        }
        System.out.println("item count: " + row.getItemCount());
        // The decor view is drawn rather than the row, so the picture shows the whole window.
        Bitmap bitmap = draw(keyguard.getWindow().getDecorView());
        // The target directory must already exist, since FileOutputStream does not create it; the
        // path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/keyguard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/keyguard.png");
    }
}
