/*
 * Robolectric tests that pin down KeyguardShortcutView's behaviour through the real Keyguard
 * Activity. They cover which settings entries become items and how icons are fitted and padded.
 * They also cover how touches fade, darken and hide icons, and how a release leads through
 * Keyguard.authenticate to an activity start. Badge drawing is checked too. Each test installs
 * apps and writes settings with StartKeyguard's helpers before starting the Activity. It then
 * inspects the row's children or compares drawn bitmaps, so most expectations are exact pixel
 * positions in the 60 by 60 icon box of the default qualifiers.
 */
package com.velvavex.core.sdk.widget;

import static com.velvavex.core.app.StartKeyguard.FIXED_LIST;
import static com.velvavex.core.app.StartKeyguard.draw;
import static com.velvavex.core.app.StartKeyguard.install;
import static com.velvavex.core.app.StartKeyguard.row;
import static com.velvavex.core.app.StartKeyguard.setSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.velvavex.core.app.Keyguard;
import com.velvavex.core.app.ResourceUtils;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyguardShortcutViewTest {
    private static final String MMS = "com.android.mms/com.android.mms.ui.ConversationComposer";
    private static final String PEOPLE = "com.android.contacts/com.android.contacts.activities.PeopleActivity";

    /**
     * Kept so tests can pause and resume the Activity and reach its KeyguardManager; each
     * startKeyguard replaces it, so it always holds the latest Activity.
     */
    private ActivityController<Keyguard> mController;

    /** Installs the fixed list's apps, turns the row on with that list and starts the lock screen. */
    private KeyguardShortcutView start() {
        install(FIXED_LIST);
        setSettings(1, FIXED_LIST);
        return startKeyguard();
    }

    /**
     * Starts a fresh Keyguard without touching apps or settings, for tests that set those up
     * themselves. An earlier Activity from the same test is not destroyed.
     */
    private KeyguardShortcutView startKeyguard() {
        mController = Robolectric.buildActivity(Keyguard.class).setup();
        return row(mController.get());
    }

    private static KeyguardShortcutView.ShortcutItem item(KeyguardShortcutView row, int i) {
        return (KeyguardShortcutView.ShortcutItem) row.getChildAt(i);
    }

    /**
     * Finds the icon by its id name through ResourceUtils; a null result means the item has no
     * view with that id.
     */
    private static View icon(View item) {
        return ResourceUtils.findViewByName(item, "icon");
    }

    private static String name(KeyguardShortcutView.ShortcutItem item) {
        return item.getPkgName() + "/" + item.getClassName();
    }

    /** Sends one real touch event, at (x, y) in the item, through the item's dispatch. */
    private static boolean touch(View item, int action, float x, float y) {
        // Both times are 0, and the coordinates are in the item's own space, because the event
        // goes straight to the item's dispatch and not through its parent.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // True when the item took the event; the tests read a false ACTION_DOWN as a blocked item.
        boolean taken = item.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    private static boolean touch(View item, int action) {
        return touch(item, action, item.getWidth() / 2f, item.getHeight() / 2f);
    }

    private static void tap(View item) {
        touch(item, MotionEvent.ACTION_DOWN);
        touch(item, MotionEvent.ACTION_UP);
    }

    /**
     * Blank means every pixel has alpha 0; a single visible pixel anywhere makes it false.
     */
    private static boolean isBlank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // Drawn at a fixed 48 by 48, so two drawables compare equal by sameAs whatever their
        // intrinsic sizes.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void rowIsBuiltFromTheSettingsList() {
        install(FIXED_LIST);
        // MMS comes first, then an uninstalled entry, then the rest of the fixed list; the
        // substring skips MMS and its ';', so the missing entry sits second.
        setSettings(1, MMS + ";com.example.missing/com.example.missing.Main;" + FIXED_LIST.substring(MMS.length() + 1));

        KeyguardShortcutView row = startKeyguard();

        assertEquals(View.VISIBLE, row.getVisibility());
        // The entry whose activity does not resolve is dropped and not counted.
        assertEquals(4, row.getChildCount());
        assertEquals(4, row.getItemCount());
        String[] entries = FIXED_LIST.split(";");
        // The box is read from the dimension resource, so the assertion holds whatever value that
        // resource has.
        int box = row.getResources().getDimensionPixelSize(
                com.velvavex.core.R.dimen.keyguard_lockscreen_application_shortcut_icon_height);
        for (int i = 0; i < 4; i++) {
            assertEquals(entries[i], name(item(row, i)));
            // The 48px default icon is centred in a thumbnail of the icon box.
            Drawable thumbnail = ((KeyguardShortcutItemView) icon(item(row, i))).getDrawable();
            assertEquals(box, thumbnail.getIntrinsicWidth());
            assertEquals(box, thumbnail.getIntrinsicHeight());
            // Four items on a screen at least five icons wide get 10 more on each side.
            assertEquals(10, item(row, i).getPaddingLeft());
            assertEquals(10, item(row, i).getPaddingRight());
        }
    }

    @Test
    public void rowIsGoneWhenSwitchIsOffOrThereIsNoList() {
        install(FIXED_LIST);
        setSettings(1, null);
        // The switch is on but the list is unset: the row hides and builds no items.
        KeyguardShortcutView noList = startKeyguard();
        assertEquals(View.GONE, noList.getVisibility());
        assertEquals(0, noList.getChildCount());

        // The second Activity reads the new settings during its own setup; a switch of 0 hides the
        // row even with a full list.
        setSettings(0, FIXED_LIST);
        KeyguardShortcutView off = startKeyguard();
        assertEquals(View.GONE, off.getVisibility());
        assertEquals(0, off.getChildCount());
    }

    @Test
    public void iconIsFittedIntoTheBox() throws Exception {
        KeyguardShortcutView row = start();
        Bitmap wide = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // createIconThumbnail is private, so it is reached by reflection, and setAccessible must
        // come before invoke.
        Method fit = KeyguardShortcutView.class.getDeclaredMethod("createIconThumbnail", Drawable.class, Context.class);
        fit.setAccessible(true);

        Bitmap thumb = ((BitmapDrawable) fit.invoke(row, new BitmapDrawable(row.getResources(), wide),
                row.getContext())).getBitmap();

        // 96 x 64 into 60 x 60 keeps its ratio: 60 x 40, centred at y 10.
        assertEquals(60, thumb.getWidth());
        assertEquals(60, thumb.getHeight());
        // Rows 10 to 49 hold the picture, so y 8 and y 51 lie outside it and y 11 and y 48 lie
        // inside, each at least one pixel clear of the edge.
        assertEquals(0, Color.alpha(thumb.getPixel(30, 8)));
        assertEquals(Color.RED, thumb.getPixel(0, 11));
        assertEquals(Color.RED, thumb.getPixel(59, 48));
        assertEquals(0, Color.alpha(thumb.getPixel(30, 51)));

        // A drawable that is not a bitmap, at the box's own size, is drawn into a bitmap as well,
        // which the pressed icon draws from.
        GradientDrawable square = new GradientDrawable();
        square.setColor(Color.BLUE);
        square.setSize(60, 60);
        KeyguardShortcutItemView held = (KeyguardShortcutItemView) icon(item(row, 0));
        held.setImageDrawable((Drawable) fit.invoke(row, square, row.getContext()));
        // Only some visible pixel is needed: the pressed drawing of a thumbnail built from a
        // GradientDrawable must not come out empty.
        touch(item(row, 0), MotionEvent.ACTION_DOWN);
        assertFalse(isBlank(draw(held)));
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void fourItemsOnANarrowScreenLosePadding() {
        // At the default density one dp is one pixel, so the 240 in the formula is the screen
        // width in pixels.
        KeyguardShortcutView row = start();

        // (240 - 5 * 60) / 10 = -6 on each side.
        for (int i = 0; i < 4; i++) {
            assertEquals(-6, item(row, i).getPaddingLeft());
            assertEquals(-6, item(row, i).getPaddingRight());
        }
    }

    @Test
    public void pressDragAndReleaseFeedback() {
        KeyguardShortcutView row = start();
        View held = item(row, 0);
        // Drawn before any touch as the idle reference; later states are compared with it pixel
        // for pixel by sameAs.
        Bitmap idle = draw(icon(held));

        assertTrue(touch(held, MotionEvent.ACTION_DOWN));
        // The others fade out and take no touch while the shortcut is held.
        for (int i = 1; i < 4; i++) {
            assertFalse(touch(item(row, i), MotionEvent.ACTION_DOWN));
        }
        // The held icon is drawn darker and greyer, with a white glow where it was clear.
        Bitmap pressed = draw(icon(held));
        float[] before = new float[3];
        float[] after = new float[3];
        // One pixel of the icon is compared in HSV, where index 1 is saturation and index 2 is
        // value; both must drop when pressed.
        Color.colorToHSV(idle.getPixel(30, 40), before);
        Color.colorToHSV(pressed.getPixel(30, 40), after);
        assertTrue(after[1] < before[1] && after[2] < before[2]);
        int glow = 0;
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                int p = pressed.getPixel(x, y);
                // A glow pixel was transparent when idle and is now visible with pure white colour
                // channels; OR-ing in full alpha lets a half-transparent white pixel equal
                // Color.WHITE.
                if (Color.alpha(idle.getPixel(x, y)) == 0 && Color.alpha(p) > 0 && (p | 0xFF000000) == Color.WHITE) {
                    glow++;
                }
            }
        }
        // More than 20 such pixels rules out a stray edge pixel being counted as glow.
        assertTrue(glow > 20);

        // Dragging past 1.3 times the reference distance hides icon and glow.
        touch(held, MotionEvent.ACTION_MOVE, held.getWidth() * 3, held.getHeight() / 2f);
        assertTrue(isBlank(draw(icon(held))));
        // Moving back to the centre restores the exact pressed picture, so the hiding depends only
        // on the current distance.
        touch(held, MotionEvent.ACTION_MOVE, held.getWidth() / 2f, held.getHeight() / 2f);
        assertTrue(draw(icon(held)).sameAs(pressed));

        touch(held, MotionEvent.ACTION_UP);
        assertTrue(draw(icon(held)).sameAs(idle));
        assertTrue(touch(item(row, 1), MotionEvent.ACTION_DOWN));

        // A press that ends in a cancel, as when a parent takes the gesture, also returns the row
        // to idle.
        touch(item(row, 1), MotionEvent.ACTION_CANCEL);
        assertTrue(draw(icon(item(row, 1))).sameAs(idle));
        assertTrue(touch(item(row, 0), MotionEvent.ACTION_DOWN));
    }

    @Test
    public void releaseLaunchesTheAppOnceUnlocked() {
        KeyguardShortcutView row = start();
        KeyguardManager km = (KeyguardManager) mController.get().getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow starts unlocked; locking it sends authenticate through
        // requestDismissKeyguard, where it waits for the outcome.
        shadowOf(km).setKeyguardLocked(true);

        tap(item(row, 0));
        // Nothing is started while the dismiss request is pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Unlocking completes the pending dismiss as succeeded, and the start follows at once, so
        // the next check sees it.
        shadowOf(km).setKeyguardLocked(false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComponentName.unflattenFromString(MMS), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A cancelled unlock starts nothing and returns every item to idle, even one pressed
        // meanwhile, so the faded-out shortcuts can be pressed again.
        Bitmap idle = draw(icon(item(row, 2)));
        // Locked before the tap, so item 1's release leaves a dismiss request pending.
        shadowOf(km).setKeyguardLocked(true);
        tap(item(row, 1));
        // Item 2 is pressed while that request is still pending.
        touch(item(row, 2), MotionEvent.ACTION_DOWN);
        // Locking again while the dismiss is pending is what acts as the cancelled unlock here.
        shadowOf(km).setKeyguardLocked(true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(draw(icon(item(row, 2))).sameAs(idle));
        // Item 3's tap starts a new dismiss, which the unlock completes, so the next started
        // activity is item 3's alone.
        tap(item(row, 3));
        shadowOf(km).setKeyguardLocked(false);
        assertEquals(name(item(row, 3)), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().flattenToString());
    }

    @Test
    public void pauseAndResumeReturnEveryItemToIdle() {
        KeyguardShortcutView row = start();
        Bitmap idle0 = draw(icon(item(row, 0)));
        Bitmap idle1 = draw(icon(item(row, 1)));

        touch(item(row, 0), MotionEvent.ACTION_DOWN);
        // Pausing while item 0 is held resets it to idle and unblocks the rest, so item 1 then
        // takes a down.
        mController.pause();
        assertTrue(draw(icon(item(row, 0))).sameAs(idle0));
        assertTrue(touch(item(row, 1), MotionEvent.ACTION_DOWN));

        // Resume resets the row again, this time clearing item 1's press.
        mController.resume();
        assertTrue(draw(icon(item(row, 1))).sameAs(idle1));
        assertTrue(touch(item(row, 0), MotionEvent.ACTION_DOWN));
    }

    @Test
    public void defaultSetKeepsTheInstalledApps() {
        // Two apps are installed but only PEOPLE is in the list, so the row starts with a single
        // item.
        install(MMS + ";" + PEOPLE);
        setSettings(1, PEOPLE);
        KeyguardShortcutView row = startKeyguard();
        assertEquals(1, row.getItemCount());

        // Null asks for the fixed list; only its installed entries become items, in the fixed
        // list's order: MMS first, then PEOPLE.
        row.refreshShortcuts(null);
        assertEquals(2, row.getItemCount());
        assertEquals(MMS, name(item(row, 0)));
        assertEquals(PEOPLE, name(item(row, 1)));

        // false removes every child; true builds the fixed-list items again, giving the same two
        // in the same order.
        row.updateShortcutView(false);
        assertEquals(0, row.getChildCount());
        row.updateShortcutView(true);
        assertEquals(2, row.getChildCount());
        assertEquals(2, row.getItemCount());
        assertEquals(PEOPLE, name(item(row, 1)));

        // With the switch off at the start, the default set is still built on request.
        setSettings(0, PEOPLE);
        KeyguardShortcutView off = startKeyguard();
        off.refreshShortcuts(null);
        assertEquals(2, off.getItemCount());
    }

    @Test
    public void badgeCountIsDrawnAtTheTopRight() {
        KeyguardShortcutView row = start();
        KeyguardShortcutView.ShortcutItem item = item(row, 0);
        Bitmap plain = draw(icon(item));
        // The expected colour is the badge background's top-left pixel, so the checked pixels must
        // lie where that background has the same colour.
        int badge = ((BitmapDrawable) row.getResources().getDrawable(
                com.velvavex.core.R.drawable.homescreen_menu_noti_bg)).getBitmap().getPixel(0, 0);

        item.setBadgeCount(5);
        item.refreshBadgeCount();
        Bitmap five = draw(icon(item));
        // centre 30 + offset 8 = 38; the 20 x 20 background starts 2 below the top.
        assertEquals(0, Color.alpha(plain.getPixel(40, 3)));
        // Columns 38 and 57 are the first and last of the 20-pixel background, and 37 is the
        // column just left of it.
        assertEquals(badge, five.getPixel(38, 3));
        assertEquals(badge, five.getPixel(57, 3));
        assertEquals(0, Color.alpha(five.getPixel(37, 3)));

        // From 100 on, the count is measured in the small font; a wider badge keeps to the right edge.
        item.setBadgeCount(100);
        item.refreshBadgeCount();
        Bitmap hundred = draw(icon(item));
        Paint small = new Paint();
        small.setTextSize(row.getResources().getDimensionPixelSize(
                com.velvavex.core.R.dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_small));
        Rect text = new Rect();
        small.getTextBounds("100", 0, 3, text);
        // The badge is the text width plus 10, at least 20, right-aligned at the box edge x 60;
        // for example, a 16-pixel text gives a width of 26 and a left edge of 34.
        int left = 60 - Math.max(20, text.width() + 10);
        assertEquals(badge, hundred.getPixel(left, 3));
        assertEquals(0, Color.alpha(hundred.getPixel(left - 1, 3)));

        // A count of zero draws no badge at all, giving the plain picture back.
        item.setBadgeCount(0);
        item.refreshBadgeCount();
        assertTrue(draw(icon(item)).sameAs(plain));
    }

    @Test
    public void iconIsTheAppsElseTheSystemDefault() {
        KeyguardShortcutView row = start();
        // The platform's default launcher icon is the reference picture for every fallback case
        // below.
        Bitmap systemDefault = bitmapOf(Resources.getSystem().getDrawable(android.R.mipmap.sym_def_app_icon));
        assertTrue(bitmapOf(row.getFullResDefaultActivityIcon()).sameAs(systemDefault));

        // A hand-built ResolveInfo whose activity icon is left at 0, the field's default.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.mms";
        info.activityInfo.name = "com.android.mms.ui.ConversationComposer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.mms";
        // No icon of its own: the system default.
        assertTrue(bitmapOf(row.getFullResIcon(info)).sameAs(systemDefault));

        // The app's icon, from the app's resources.
        info.activityInfo.icon = android.R.drawable.star_big_on;
        Bitmap star = bitmapOf(Resources.getSystem().getDrawable(android.R.drawable.star_big_on));
        assertTrue(bitmapOf(row.getFullResIcon(info)).sameAs(star));
        assertTrue(bitmapOf(row.getFullResIcon(Resources.getSystem(), android.R.drawable.star_big_on)).sameAs(star));
        // Without this, both comparisons could pass just because the two pictures were identical.
        assertFalse(star.sameAs(systemDefault));

        // No activity to take an icon from: the system default.
        info.activityInfo = null;
        assertTrue(bitmapOf(row.getFullResIcon(info)).sameAs(systemDefault));
    }

    @Test
    @Config(qualifiers = "sw600dp-hdpi")
    public void tabletIconDensityIsOneBucketUp() {
        // At sw600dp an hdpi screen asks for xhdpi icons, one density bucket above its own.
        assertEquals(DisplayMetrics.DENSITY_XHIGH, start().getLauncherLargeIconDensity());

        // '+sw360dp' keeps hdpi but falls below tablet width, so a fresh Activity gets the
        // screen's own density.
        RuntimeEnvironment.setQualifiers("+sw360dp");
        assertEquals(DisplayMetrics.DENSITY_HIGH, startKeyguard().getLauncherLargeIconDensity());
    }
}
