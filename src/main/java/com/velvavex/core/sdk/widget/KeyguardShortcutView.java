/*
 * Shows a set of application shortcuts on the lock screen and starts the chosen activity once the
 * keyguard authenticates. The constructor reads the shortcut setting and a list of
 * 'package/activity' entries separated by ';'. For each entry, setEachItem builds a ShortcutItem
 * that resolves the activity through PackageManager and shows a fitted icon thumbnail;
 * reArrangeSpace then adjusts side padding by item count. Touches go to handleTouchItem: a press
 * fades the other items and lights a glow, movement turns finger distance into a ratio that dims
 * the glow, and release launches. The static paints, glow colour, badge and sizes that
 * ShortcutImageView draws with are set only in the constructor's shortcuts-shown branch, so such a
 * view must be built before any item draws.
 */
package com.velvavex.core.sdk.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvavex.core.R;
import com.velvavex.core.app.Keyguard;
import com.velvavex.core.app.ResourceUtils;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.LogUtil;

public class KeyguardShortcutView extends LinearLayout {
    private static final String TAG = "KeyguardShortcutView";
    private Context mContext;
    /**
     * Launcher icon density chosen by getLauncherLargeIconDensity in the constructor and written
     * to the debug log there.
     */
    private int mIconDpi;
    /**
     * Number of items added by the last list parse, counting only entries whose activity resolved;
     * getItemCount returns it.
     */
    private int mItemCount;
    private PackageManager mPm;
    private boolean isIgnoreTouch;

    /**
     * Set to true in the constructor before any item is built, so every debug log guarded by it
     * runs, including those in ShortcutItem.
     */
    private boolean DBG;
    /**
     * Set back to true when authentication fails in launchApplication; it is protected, so
     * subclasses can read it.
     */
    protected boolean mIsFirst = true;

    /**
     * Scratch rectangle that holds an icon's own bounds while createIconThumbnail draws it at
     * centred bounds, so they can be put back afterwards.
     */
    private Rect mOldBounds = new Rect();
    /**
     * One canvas reused for every thumbnail. It is also the lock createIconThumbnail synchronizes
     * on, and onDetachedFromWindow sets it to null.
     */
    private Canvas mCanvas = new Canvas();
    /**
     * Thumbnail box size. It stays 0 until a ShortcutItem constructor sets both values to the icon
     * height dimension; while it is 0, createIconThumbnail returns icons unchanged.
     */
    protected int mIconWidth;
    protected int mIconHeight;

    /**
     * Static canvas given the same draw filter as the thumbnail canvas in the constructor.
     */
    private static Canvas mGlowCanvas;
    /**
     * Paint with a 6-pixel outer blur mask. It is passed to extractAlpha, so the pressed icon's
     * alpha mask comes back as a soft halo outside the icon's shape.
     */
    private static final Paint mBlurPaint = new Paint();
    /**
     * Tints that halo with mOuterGlowColor; onDraw sets its alpha on each frame from the touch
     * distance ratio.
     */
    private static final Paint mHolographicPaint = new Paint();
    /**
     * Redraws the pressed icon through the contrast and saturation matrix built by
     * setContrastSaturation; an alpha of 0 hides that copy once the finger moves far.
     */
    private static final Paint mSaturationPaint = new Paint();
    private static int mOuterGlowColor;

    private static BlurMaskFilter sMediumOuterBlurMaskFilter;
    /**
     * Icon view size read from dimensions in the constructor. reArrangeSpace compares five of
     * these widths against the screen, and onDraw uses half of width minus height to inset the
     * pressed drawing horizontally.
     */
    private static int mShortcutImageViewWidth = 0;
    private static int mShortcutImageViewHeight = 0;

    /**
     * Both animations are created in every case but are only given 300 ms and fillAfter when
     * shortcuts are shown. With fillAfter a faded item stays invisible until a fade-in starts on
     * it, and handleTouchItem compares an item's current animation against mFadeOutAnimation.
     */
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    /**
     * Default display width in pixels, read once in the constructor; reArrangeSpace depends on it.
     */
    private int mScreenWidth;

    /**
     * Badge background and badge sizes shared by every ShortcutImageView. They are loaded in the
     * outer constructor, and each later view overwrites them.
     */
    private static Drawable sBadgeDrawable;
    private static int sFontSizeDefault;
    private static int sFontSizeSmall;
    private static int sIconCenterXOffset;
    private static int sIconTopToTopOffset;

    // Temporary variable to hold padding offset.
    private static int[] mTempOffset = new int[2];

    /**
     * Set to true when the secure touch exploration setting reads 1 at construction time;
     * otherwise it stays false. Either way the result is logged.
     */
    private boolean mIsTouchExplorationEnabled;

    public KeyguardShortcutView(Context context) {
        this(context, null);
    }

    public KeyguardShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Display display;
        DisplayMetrics metrics;

        // Keep a reference of this view's context to load the shortcut
        // retrieving data
        mContext = context;

        // Only the screen width is kept from these metrics; it decides the four- and five-item
        // padding cases in reArrangeSpace.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;

        DBG = true;
        mItemCount = 0;
        mIconWidth = 0;
        mIconHeight = 0;

        // Creating the animations before the visibility check means hideOtherShortcuts and
        // handleTouchItem get non-null objects even when the view is hidden.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        mIsTouchExplorationEnabled = false;
        isIgnoreTouch = false;

        setGravity(Gravity.CENTER);

        mPm = context.getPackageManager();
        // getLauncherLargeIconDensity reads mContext, so mContext has to be assigned before this
        // call.
        mIconDpi = getLauncherLargeIconDensity();

        // if shortcuts are turned off in the settings, then do not show the
        // Keyguard Shortcut view.
        if (!GlobalSettings.isShowShortcut(mContext
                .getApplicationContext())) {
            this.setVisibility(View.GONE);
        } else {

            if (DBG)
                LogUtil.e(TAG, "density = " + mIconDpi);

            mFadeInAnimation.setFillAfter(true);
            mFadeInAnimation.setDuration(300);

            mFadeOutAnimation.setFillAfter(true);
            mFadeOutAnimation.setDuration(300);

            // PaintFlagsDrawFilter takes the flags to clear first and the flags to set second.
            // Here dithering is cleared and bitmap filtering is forced for every draw on the
            // thumbnail canvas, so icons that are scaled down are sampled smoothly.
            mCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                    Paint.DITHER_FLAG,
                    Paint.FILTER_BITMAP_FLAG));

            // These paints and the canvas are static, so every view constructed with shortcuts
            // shown replaces or reconfigures the same shared objects.
            mGlowCanvas = new Canvas();
            mGlowCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                    Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));

            mHolographicPaint.setFilterBitmap(true);
            mHolographicPaint.setAntiAlias(true);

            // OUTER draws only the blur outside the shape and nothing inside it, so the bitmap
            // later extracted with this paint is a ring around the icon rather than a filled copy.
            sMediumOuterBlurMaskFilter = new BlurMaskFilter(6,
                    BlurMaskFilter.Blur.OUTER);
            mBlurPaint.setFilterBitmap(true);
            mBlurPaint.setAntiAlias(true);
            mBlurPaint.setMaskFilter(sMediumOuterBlurMaskFilter);

            // for now, it uses hardcoding value
            mOuterGlowColor = Color.WHITE;

            // setup saturation filter
            ColorMatrix cm = new ColorMatrix();
            // Contrast 0.5 and saturation 0.5 halve colour saturation and add a negative offset to
            // each channel; setContrastSaturation shows the numbers.
            setContrastSaturation(cm, 0.5f, 0.5f);

            mSaturationPaint.setFilterBitmap(true);
            mSaturationPaint.setAntiAlias(true);
            mSaturationPaint.setColorFilter(new ColorMatrixColorFilter(cm));

            // Check for touch exploration mode.
            if (!mIsTouchExplorationEnabled) {
                // The setting is read with a default of 0, so a missing value counts as touch
                // exploration off.
                int touchExplorationMode = Settings.Secure.getInt( mContext.getContentResolver(),
                        Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0 );
                if( touchExplorationMode == 1 ) {
                    mIsTouchExplorationEnabled = true;
                    LogUtil.d(TAG, "explore by touch mode on");
                } else {
                    LogUtil.d(TAG, "explore by touch mode off");
                }
            }

            //get shortcut imageView size for fixing aspect ratio
            mShortcutImageViewWidth = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_icon_width);
            // Items do not use this height directly: ShortcutItem reads the same height dimension
            // itself to form its square thumbnail box.
            mShortcutImageViewHeight = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_icon_height);

            // The badge drawable is static, so every item draws with one shared instance, and
            // createBadgeDrawable resets its bounds before each draw.
            sBadgeDrawable = getContext().getApplicationContext().getResources().getDrawable(R.drawable.homescreen_menu_noti_bg);
            sFontSizeDefault = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_default);
            sFontSizeSmall = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_small);
            sIconCenterXOffset = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_badge_icon_centerXOffset);
            sIconTopToTopOffset = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_badge_icon_topToTopOffset);

            // A null list hides the view. Otherwise entries are split on ';' and each entry must
            // contain a '/'.
            final String appList = GlobalSettings.getShortcutAppList(
                    mContext.getApplicationContext());

            if (appList != null) {
                final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
                        ';');
                splitter.setString(appList);

                // i counts the items actually added: setEachItem returns i + 1 when the activity
                // resolves and i when it does not. For three entries where the second fails, i
                // goes 1, 1, 2.
                int i = 0;
                for (final String str : splitter) {
                    i = setEachItem(context, str, i);
                }
                // reArrangeSpace chooses padding from getChildCount(), so it has to run after
                // every item has been added.
                reArrangeSpace();
                mItemCount = i;
            } else {
                this.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fits an icon into an mIconWidth × mIconHeight box, which ShortcutItem sets before calling.
     * With no box size the icon is returned as is. A larger icon is shrunk with its aspect ratio
     * kept and then centred. An icon not larger in either dimension is centred at its own size, not
     * enlarged. Every fitted icon comes back as a bitmap, which the pressed ShortcutImageView draws
     * from.
     */
    private Drawable createIconThumbnail(Drawable icon, Context context) {
        // The shared canvas and mOldBounds are scratch state, so the whole fitting runs under the
        // canvas lock.
        synchronized (mCanvas) {
            int width = mIconWidth;
            int height = mIconHeight;

            // A PaintDrawable has no natural size of its own, so it is given the box size. It then
            // reaches the not-larger branch and is drawn at offset 0,0.
            if (icon instanceof PaintDrawable) {
                if (DBG)
                    LogUtil.d(TAG, "PaintDrawable");

                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                if (DBG)
                    LogUtil.d(TAG, "BitmapDrawable");

                final BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                final Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap with no density is given the display density, so its intrinsic size is
                // in screen pixels before the size checks below.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources()
                            .getDisplayMetrics());
                }
            }

            int iconWidth = icon.getIntrinsicWidth();
            int iconHeight = icon.getIntrinsicHeight();

            if (width <= 0 || height <= 0) {
                return icon;
            } else if (width < iconWidth || height < iconHeight) {
                if (DBG)
                    LogUtil.d(TAG, "width < iconWidth || height < iconHeight");
                // the icon size is larger than the icon container, we have to
                // resize it
                float ratio = (float) iconWidth / iconHeight;

                // Only the longer side is shrunk to the box. For a 100x100 box and a 200x100 icon,
                // ratio 2 gives height 50, and the icon is drawn at 0,25 to 100,75 in a 100x100
                // bitmap. A square icon keeps the full box.
                if (iconWidth > iconHeight) {
                    height = (int) (width / ratio);
                } else if (iconHeight > iconWidth) {
                    width = (int) (height * ratio);
                }

                // RGB_565 uses 2 bytes per pixel against 4 but has no alpha, so it is chosen only
                // when the icon reports itself as opaque.
                final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;

                final Bitmap thumb = Bitmap.createBitmap(mIconWidth,
                        mIconHeight, c);

                mCanvas.setBitmap(thumb);

                // The icon's bounds are saved and restored around the draw, so the caller's
                // drawable keeps its original bounds.
                mOldBounds.set(icon.getBounds());
                final int x = (mIconWidth - width) / 2;
                final int y = (mIconHeight - height) / 2;
                icon.setBounds(x, y, x + width, y + height);
                icon.draw(mCanvas);
                icon.setBounds(mOldBounds);
                // The result is a new BitmapDrawable of exactly the box size; the source drawable
                // is only drawn from.
                icon = new BitmapDrawable(context.getResources(), thumb);
            } else if (iconWidth <= width && iconHeight <= height) {
                if (DBG)
                    LogUtil.d(TAG, "iconWidth <= width && iconHeight <= height");
                final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                final Bitmap thumb = Bitmap.createBitmap(mIconWidth,
                        mIconHeight, c);

                mCanvas.setBitmap(thumb);

                mOldBounds.set(icon.getBounds());
                // In this branch width and height still equal the box size. For a 100x100 box and
                // an 80x60 icon, x = 10 and y = 20, so the icon is centred unscaled.
                final int x = (width - iconWidth) / 2;
                final int y = (height - iconHeight) / 2;
                icon.setBounds(x, y, x + iconWidth, y + iconHeight);
                icon.draw(mCanvas);
                icon.setBounds(mOldBounds);
                icon = new BitmapDrawable(context.getResources(), thumb);
            }
        }

        return icon;
    }

    /**
     * Builds a MAIN/LAUNCHER intent aimed at the exact component, with NEW_TASK, because the start
     * happens from the application context. A null name gives a null intent, which ShortcutItem
     * treats as no activity.
     */
    private Intent getLaunchIntent(ComponentName cName) {
        Intent intent = null;

        if (cName != null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(cName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Fades every non-dummy ShortcutItem other than v either out (hide) or back in; passing a null
     * v affects every item. The loop starts at getChildCount(), where getChildAt returns null and
     * the instanceof test skips it.
     */
    private void hideOtherShortcuts(View v, boolean hide) {
        int length = getChildCount();
        for (int i = length; i >= 0; i--) {
            View item = this.getChildAt(i);
            if (item instanceof ShortcutItem && v != item) {
                if (hide && !((ShortcutItem) item).isDummy()) {
                    item.startAnimation(mFadeOutAnimation);
                } else if (!((ShortcutItem) item).isDummy()) {
                    item.startAnimation(mFadeInAnimation);
                }
            }
        }
    }

    /**
     * The intent is started only from the onSuccess callback of Keyguard.authenticate; with no
     * Keyguard instance the call does nothing. On failure, refreshShortcutItems clears every press
     * glow and fades all items back in.
     */
    private void launchApplication(final Intent intent) {
        Keyguard keyguard = Keyguard.getInstance();

        if (keyguard != null) {
            keyguard.authenticate(true,
                    new KeyguardSecurityCallback.OnSecurityResult() {
                        @Override
                        public void onSuccess() {
                            if (intent != null) {
                                LogUtil.i(TAG, "startActivity, componentName = " + intent.getComponent());
                                // NEW_TASK is added again here because the activity is started
                                // from the application context, which has no task of its own.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().getApplicationContext().startActivity(intent);
                            } else {
                                LogUtil.i(TAG, "launch application failed!!!");
                            }
                        }

                        @Override
                        public void onFailed() {
                            mIsFirst = true;
                            refreshShortcutItems();
                        }
                    });
        }
    }

    /**
     * Called on ACTION_UP from handleTouchItem; it is protected, so a subclass can change what a
     * release does.
     */
    protected void launchShortcut(ShortcutItem v) {
        launchApplication(v.mIntent);
    }

    /**
     * For 4 or 5 items on a screen narrower than five icon widths, each item loses padding on both
     * sides. A 1080 screen with 240 icons gives (1080 - 1200) / 10 = -12 per side. On a wide
     * screen, 4 items get 10 extra per side and 5 items get none. 2 or 3 items get 17 extra per
     * side. Changed items have their top and bottom padding set to 0.
     */
    private void reArrangeSpace() {
        int padding = 0;

        final int childNum = getChildCount();

        switch (childNum) {
        case 2:
            padding = 17;
            break;
        case 3:
            padding = 17;
            break;
        case 4:
            // The division by 10 gives two sides for each of five icon slots, even with only four
            // items. The int cast truncates toward zero, so for example -12.5 becomes -12.
            if ((mScreenWidth) < mShortcutImageViewWidth * 5) {
                padding = (int) ((mScreenWidth - mShortcutImageViewWidth * 5) / (float) 10);
            } else {
                // spaceEven
                padding = 10;
                break;
            }
            break;
        case 5:
            if ((mScreenWidth) < mShortcutImageViewWidth * 5) {
                padding = (int) ((mScreenWidth - mShortcutImageViewWidth * 5) / (float) 10);
            } else {
                // spaceEven
                padding = 0;
                break;
            }
            break;
        default:
            padding = 0;
            break;
        }

        // The value is added to each item's current left and right padding rather than replacing
        // it.
        if (padding != 0) {
            for (int i = childNum - 1; i >= 0; i--) {
                View view = getChildAt(i);
                if (view instanceof ShortcutItem) {
                    int left = view.getPaddingLeft();
                    int right = view.getPaddingRight();
                    view.setPadding(left + padding, 0,
                            right + padding, 0);
                }
            }
        }
    }

    /**
     * Clears each item's pressed glow, resets its distance ratio to 0, and fades every non-dummy
     * item back in. It runs on pause, on resume and after failed authentication.
     */
    private void refreshShortcutItems() {
        int length = getChildCount();
        for (int i = length; i >= 0; i--) {
            View item = this.getChildAt(i);
            if (item instanceof ShortcutItem) {
                ((ShortcutItem) item).onPressed(false);
                ((ShortcutItem) item).setOpacity(0.0);
            }
        }

        hideOtherShortcuts(null, false);
    }

    /**
     * Builds a 4x5 colour matrix. Each output channel mixes luminance weights 0.213, 0.715 and
     * 0.072 scaled by 1 - sat, adds sat times the channel itself, and then adds a constant offset;
     * alpha passes through unchanged.
     */
    private static void setContrastSaturation(ColorMatrix cm,
            float contrast, float sat) {

        // With contrast 0.5 the offset is 255 × (0.5 − 0.75) = −63.75, which darkens every
        // channel. With sat 0.5 the red output is 0.6065R + 0.3575G + 0.036B.
        float offset = 255
                * (0.5f + -0.5f
                        * (contrast + 1));
        // Initialize scale values.
        float scale = 1 - sat;
        float R = scale * 0.213f;
        float G = scale * 0.715f;
        float B = scale * 0.072f;

        float mat[] = new float[] {
                R + sat, G, B, 0, offset,
                R, G + sat, B, 0, offset,
                R, G, B + sat, 0, offset,
                0, 0, 0, 1, 0 };

        cm.set(mat);
    }

    /**
     * Splits the entry at its first '/' into a package and a class name: for example, 'a/b.C'
     * gives package 'a' and class 'b.C'. An entry with no '/' makes indexOf return -1, and
     * substring(0, -1) then throws StringIndexOutOfBoundsException.
     */
    private int setEachItem(Context context, String entry, int i) {

        int j = i + 1;
        String pkgName, activityName;

        int splitIndex = entry.indexOf('/');
        pkgName = entry.substring(0, splitIndex);
        activityName = entry.substring(splitIndex + 1);

        if (DBG)
            LogUtil.e(TAG, "pkg name =" + pkgName + ", activityName="
                    + activityName);

        // isActivityExist is passed as true, so items built here are never dummies.
        ShortcutItem v = new ShortcutItem(context, new ComponentName(
                pkgName, activityName),
                true);

        // Only items whose activity resolved are attached. A failed item is dropped and j is
        // stepped back, so the caller's count stays unchanged.
        if (v.mIntent != null) {
            addView(v);

        } else {
            if (DBG)
                LogUtil.e(TAG, "mIntent=null");

            j--;
        }

        return j;
    }

    /**
     * The system default app icon, used whenever an activity's own icon cannot be loaded.
     */
    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(),
                android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Loads the icon from the resources of the activity's application. It falls back to the
     * default icon when activityInfo is null, when the package is not found, or when
     * getIconResource returns 0.
     */
    public Drawable getFullResIcon(ResolveInfo info) {
        Resources resources = null;

        if (info.activityInfo != null) {
            try {
                resources = mPm
                        .getResourcesForApplication(info.activityInfo.applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the default icon below
            }
        }

        if (resources != null) {
            int iconId = info.activityInfo.getIconResource();
            if (iconId == 0) {
                return getFullResDefaultActivityIcon();

            } else {
                return getFullResIcon(resources, iconId);
            }

        }

        return getFullResDefaultActivityIcon();
    }

    /**
     * A missing id makes getDrawable throw Resources.NotFoundException, which reaches the caller;
     * the fallback here covers only a null result.
     */
    public Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d = resources.getDrawable(iconId);

        if (d == null) {
            return getFullResDefaultActivityIcon();
        }

        return d;
    }

    public int getItemCount() {
        return mItemCount;
    }

    /**
     * Returns the density used for launcher icons. Phones use the screen
     * density; tablets (smallest width of 600dp or more) use the next
     * higher density bucket.
     *
     * @return int screen density.
     */
    public int getLauncherLargeIconDensity() {
        int density = 0;
        int defaultDensity = 0;

        final Resources resources = mContext.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();

        defaultDensity = metrics.densityDpi;

        // tablet
        if (configuration.smallestScreenWidthDp >= 600) {
            // Scaling by 1.5 with rounding applies to densities the switch does not list; for
            // example, 420 dpi gives 630. Listed buckets jump to the next bucket instead: for
            // example, TV (213) goes to XHIGH (320).
            density = (int) ((defaultDensity * 1.5f) + 0.5f);

            switch (defaultDensity) {

            case DisplayMetrics.DENSITY_HIGH:
                density = DisplayMetrics.DENSITY_XHIGH;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = DisplayMetrics.DENSITY_HIGH;
                break;
            case DisplayMetrics.DENSITY_TV:
                density = DisplayMetrics.DENSITY_XHIGH;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = DisplayMetrics.DENSITY_XXHIGH;
                break;

            case DisplayMetrics.DENSITY_LOW:
                density = DisplayMetrics.DENSITY_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = DisplayMetrics.DENSITY_XXXHIGH;
                break;
            }

        } else {
            density = defaultDensity;
        }
        return density;
    }

    /**
     * Releases the scratch canvas and bounds. createIconThumbnail synchronizes on mCanvas, so no
     * thumbnail may be built after this view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (DBG)
            LogUtil.d(TAG, "onDetachedFromWindow()");

        mOldBounds = null;
        mCanvas = null;
    }

    /**
     * Resets every item's press glow, distance ratio and fade through refreshShortcutItems.
     */
    public void onPause() {
        if (DBG)
            LogUtil.d(TAG, "onPause()");

        refreshShortcutItems();
    }

    public void onResume() {
        if (DBG)
            LogUtil.d(TAG, "onResume()");

        refreshShortcutItems();
    }

    /**
     * Rebuilds the items from a fixed list of four package/activity entries. Entries whose
     * activities do not resolve are skipped, so mItemCount ends between 0 and 4.
     */
    public void refreshShortcuts(ComponentName name) {
        String appList = "com.android.mms/com.android.mms.ui.ConversationComposer;"
                + "com.sec.android.app.sbrowser/com.sec.android.app.sbrowser.SBrowserMainActivity;"
                + "com.android.contacts/com.android.contacts.activities.PeopleActivity;"
                + "com.android.contacts/com.android.contacts.activities.DialtactsActivity";

        // setEachItem appends with addView, so the old items must be removed first or they would
        // remain beside the new ones.
        removeAllViews();

        if (appList != null) {
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
                    ';');

            splitter.setString(appList);

            int i = 0;
            for (final String str : splitter) {
                i = setEachItem(
                        mContext,
                        str, i);
            }
            mItemCount = i;
        }
    }

    /**
     * When show is true, this rebuilds from the same fixed list as refreshShortcuts. When false,
     * it only removes every item and leaves mItemCount unchanged.
     */
    public void updateShortcutView(boolean show) {
        if (show) {
            removeAllViews();
            String appList = "com.android.mms/com.android.mms.ui.ConversationComposer;"
                    + "com.sec.android.app.sbrowser/com.sec.android.app.sbrowser.SBrowserMainActivity;"
                    + "com.android.contacts/com.android.contacts.activities.PeopleActivity;"
                    + "com.android.contacts/com.android.contacts.activities.DialtactsActivity";

            if (appList != null) {
                final TextUtils.SimpleStringSplitter splitter = new TextUtils
                        .SimpleStringSplitter(';');
                splitter.setString(appList);

                int i = 0;
                for (final String str : splitter) {
                    i = setEachItem(
                            mContext,
                            str, i);
                }
                mItemCount = i;
            }
        } else {
            removeAllViews();
        }
    }

    /**
     * The icon view of one item. It draws the icon, an optional count badge and, while pressed, a
     * desaturated copy plus a blurred outline whose alpha follows the touch distance ratio.
     */
    private static class ShortcutImageView extends
            KeyguardShortcutItemView {
        private boolean mIsPressed = false;
        /**
         * The touch distance from the item centre divided by 1.5 item widths, set on ACTION_MOVE;
         * onPressed(true) resets it to 0.
         */
        private double mDistanceRatio = 0.0; // 1.0 = maximum distance
        /**
         * A count of 0 means no badge is drawn.
         */
        private int mBadgeCount = 0;

        // for not waste memory
        private Rect mBoundsRect = new Rect();
        /**
         * Centre-aligned white text paint, created only in the three-argument constructor;
         * drawText treats its x as the middle of the text.
         */
        private Paint mPaint;

        private Context mContext; //Set a member variable for getResources() reference.

        /**
         * Builds a new bitmap on each call, or returns null for a count of 0. Counts of 100 or
         * more use the small font. The content width is the text width plus 10, but at least the
         * badge's intrinsic width minus its padding. The content height is at least the intrinsic
         * height minus padding, and the padding is then added back on both axes.
         */
        public Drawable createBadgeDrawable(int count) {
            final Drawable newDrawable;
            if (count == 0) {
                newDrawable = null;
            } else {
                // set proper text size
                if (count >= 100) { // 3 number.
                    mPaint.setTextSize(sFontSizeSmall);
                } else { // 1~2 number.
                    mPaint.setTextSize(sFontSizeDefault);
                }

                // getPadding writes into mBoundsRect, and getTextBounds below reuses the same
                // rect, so the padding values are copied into locals first.
                sBadgeDrawable.getPadding(mBoundsRect);
                final int marginLeft = mBoundsRect.left;
                int marginTop = mBoundsRect.top;
                final int marginRight = mBoundsRect.right;
                final int marginBottom = mBoundsRect.bottom;
                final int paddingWidth = marginLeft + marginRight;
                final int paddingHeight = marginTop + marginBottom;

                // minimum size is drawable size
                int minWidth = sBadgeDrawable.getIntrinsicWidth() - paddingWidth;
                int minHeight = sBadgeDrawable.getIntrinsicHeight() - paddingHeight;

                // calc string size
                final String text = Integer.toString(count);
                // use mBoundsRect for not waste memory
                mPaint.getTextBounds(text, 0, text.length(), mBoundsRect);
                // For a 40x40 badge with 5 padding on each side, the minimum content is 30x30.
                // Text '7' measuring 12x16 gives width max(22, 30) = 30 and height 30, with
                // marginTop 5 + 7 = 12, so the bitmap is 40x40.
                int textWidth = mBoundsRect.width() + 10; // 10 is for the cheap padding :(
                int textHeight = mBoundsRect.height();

                // width is at least the minimum width
                int width = textWidth < minWidth ? minWidth : textWidth;
                int height = textHeight;

                // set center vertical
                if (height < minHeight) {
                    // center vertical
                    marginTop = marginTop + (minHeight - height) / 2;
                    height = minHeight;
                }

                // plus padding width and height
                width += paddingWidth;
                height += paddingHeight;

                // create result bitmap
                Bitmap bitmap = Bitmap.createBitmap(
                        width, height,
                        Bitmap.Config.ARGB_8888);

                // create canvas for draw
                Canvas canvas = new Canvas(bitmap);
                sBadgeDrawable.setBounds(0, 0, width, height);
                sBadgeDrawable.draw(canvas);

                // centerX is the middle of the content area, and the paint is centre-aligned, so
                // the text is centred horizontally.
                int centerX = marginLeft + (width - paddingWidth) / 2;
                // getTextBounds reports a top relative to the baseline, which is negative, so
                // subtracting it places the top of the text at marginTop.
                float y = marginTop - mBoundsRect.top;
                canvas.drawText(text, centerX, y, mPaint);

                newDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            }

            return newDrawable;
        }

        public int getBadgeCount() {
            return mBadgeCount;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // calc badge box
            Drawable badgeDrawable = createBadgeDrawable(mBadgeCount);
            if (badgeDrawable != null && badgeDrawable.isVisible()) {
                badgeDrawable.mutate();
                int top = getPaddingTop() + sIconTopToTopOffset;
                int width = getWidth();
                int badgeWidth = badgeDrawable.getIntrinsicWidth();
                int centerX = width / 2;
                int badgeRight = centerX + sIconCenterXOffset;

                // The badge starts at the centre plus sIconCenterXOffset and moves left if it
                // would pass the right edge. For width 100, offset 20 and badge width 40: 50 + 20
                // + 40 = 110, so the badge starts at 60.
                if (badgeRight + badgeWidth > width) {
                    int offset = (badgeRight + badgeWidth) - width;
                    badgeRight = badgeRight - offset;
                }

                // getScrollX is added so the bounds are in the scrolled coordinates the canvas
                // draws in.
                int left = badgeRight + getScrollX();
                int right = left + badgeDrawable.getIntrinsicWidth();
                int bottom = top + badgeDrawable.getIntrinsicHeight();
                badgeDrawable.setBounds(left, top, right, bottom);
                badgeDrawable.draw(canvas);
            }

            if (mIsPressed) {

                mHolographicPaint.setColor(mOuterGlowColor);

                // A ratio below 0.8, including the first touch at 0, shows both layers fully. From
                // 0.8 up to 1.0 the desaturated copy is hidden. Up to 1.3 the outline loses 85
                // alpha per 0.1, so 1.2 gives 255 − 170 = 85; at 1.3 and beyond both layers are
                // hidden.
                if ( mDistanceRatio == 0.0 ) { // IF first touched, max = 1.0
                    mSaturationPaint.setAlpha(255);
                    mHolographicPaint.setAlpha(255);
                } else if (mDistanceRatio > 0.0 && mDistanceRatio < 0.8) { // NORMAL
                    mSaturationPaint.setAlpha(255);
                    mHolographicPaint.setAlpha(255);
                } else
                    if (mDistanceRatio < 1.0 ) {
                        mSaturationPaint.setAlpha(0);
                        mHolographicPaint.setAlpha(255);
                    } else if ( mDistanceRatio < 1.3 ) { // 30% OVER
                        mSaturationPaint.setAlpha(0);

                        int alpha = 255 - (int) (85.0 * (mDistanceRatio - 1.0) / 0.1);
                        mHolographicPaint.setAlpha(alpha);
                    } else {
                        mSaturationPaint.setAlpha(0);
                        mHolographicPaint.setAlpha(0);
                    }

                // clear for transition, it overrides ones
                // if not, can see other which wrote before.
                // after unfocused, it remains.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // This is the same draw filter as on the thumbnail canvas: dithering is cleared
                // and bitmap filtering is set.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(
                        Paint.DITHER_FLAG,
                        Paint.FILTER_BITMAP_FLAG));

                // draw original icon
                Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();
                // The drawable must be a BitmapDrawable here, which createIconThumbnail returns
                // whenever a box size is set. widthOffset trims half the width-height difference
                // from each side so a wider view draws a square. The copy is inset 2 pixels, and
                // the outline extends 2 pixels beyond the view.
                int widthOffset = (KeyguardShortcutView.mShortcutImageViewWidth -
                        KeyguardShortcutView.mShortcutImageViewHeight) / 2;
                canvas.drawBitmap(b, null, new Rect( 2 + widthOffset, 2, getWidth() - 2 - widthOffset,
                        getHeight() - 2), mSaturationPaint);

                // draw solid border
                Bitmap thickOutline = b.extractAlpha(KeyguardShortcutView.mBlurPaint, mTempOffset);

                // extractAlpha with the blur paint returns an alpha-only bitmap of the halo.
                // Drawing an alpha-only bitmap fills it with the paint's colour, so the halo takes
                // mOuterGlowColor at the alpha chosen above.
                canvas.drawBitmap(thickOutline, null, new Rect(-2 + widthOffset, -2,
                        getWidth() + 2 - widthOffset, getHeight() + 2), KeyguardShortcutView
                        .mHolographicPaint);

                // The outline bitmap is created on every pressed frame, so it is recycled straight
                // after drawing.
                thickOutline.recycle();
            }
        }

        /**
         * A press resets the distance ratio, so the glow starts at full strength. postInvalidate
         * lets this be called from threads other than the UI thread.
         */
        @Override
        public void onPressed(boolean isPressed) {
            mIsPressed = isPressed;
            if (isPressed) mDistanceRatio = 0.0;
            postInvalidate();
        }

        /**
         * This only stores the count; ShortcutItem.refreshBadgeCount has to invalidate afterwards
         * for the badge to change.
         */
        @Override
        public void setBadgeCount(int count) {
            mBadgeCount = count;
        }

        @Override
        public void setDistanceRatio(double ratio) {
            mDistanceRatio = ratio;
            postInvalidate();
        }

        public ShortcutImageView(Context context) {
            super(context);

            // draw in a software layer
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mContext = context;
        }

        public ShortcutImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
            // draw in a software layer
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        public ShortcutImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            mContext = context; //Set a member variable for getResource();

            // draw in a software layer
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(sFontSizeDefault);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * A non-static inner class, because it writes the outer view's thumbnail box size and uses its
     * PackageManager, DBG flag and icon helpers. Each instance inflates one item layout and wraps
     * its icon view.
     */
    public class ShortcutItem extends LinearLayout {

        /**
         * The launch intent, or null when the activity did not resolve; setEachItem attaches the
         * item only when this is non-null.
         */
        protected Intent mIntent;
        private KeyguardShortcutItemView mIcon;

        private String mPkgName;
        private String mClsName;

        /**
         * The left padding of the inflated item root, read once in the constructor.
         */
        private int mItemPadding;

        /**
         * Set from the constructor flag; dummy items are never faded by hideOtherShortcuts.
         */
        private boolean mIsDummy;

        public String getClassName() {
            return mClsName;
        }

        public int getItemPadding() {
            return mItemPadding;
        }

        public String getPkgName() {
            return mPkgName;
        }

        public boolean isDummy() {
            return mIsDummy;
        }

        public void onPressed(boolean isPressed) {
            mIcon.onPressed(isPressed);
        }

        /**
         * Every touch goes to the outer handleTouchItem, which returns false for an item that is
         * faded out.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return handleTouchItem(this, event);
        }

        /**
         * Redraws the icon view so a count given to setBadgeCount becomes visible.
         */
        public void refreshBadgeCount() {
            mIcon.postInvalidate();
        }

        public void setBadgeCount(int count) {
            mIcon.setBadgeCount(count);
        }

        /**
         * Forwards the distance ratio that onDraw turns into the alpha of the glow and of the
         * desaturated copy.
         */
        public void setOpacity(double distance) {
            mIcon.setDistanceRatio(distance);
        }

        /**
         * Order matters here. The layout is inflated and the icon view is found by name before the
         * outer box size is set, and the box size must be set before createIconThumbnail runs
         * below.
         */
        public ShortcutItem(Context context, ComponentName name, boolean isActivityExist) {
            super(context);

            mIsDummy = !isActivityExist;
            // getShortcutItemView inflates without attaching, so the view is attached here as this
            // item's only direct child.
            addView(getShortcutItemView());

            View view = ResourceUtils.findViewByName(this, "shortcut_item_root");
            mIcon = (KeyguardShortcutItemView) ResourceUtils.findViewByName(this, "icon");

            mItemPadding = view.getPaddingLeft();

            // Sets the outer view's box to a square of the icon height dimension; every item
            // writes the same value.
            mIconWidth = mIconHeight = (int) context.getApplicationContext().getResources().getDimension(
                    R.dimen.keyguard_lockscreen_application_shortcut_icon_height);
            if (DBG)
                LogUtil.d(TAG, "mIconWidth =" + mIconWidth);

            // getLaunchIntent returns null only for a null name.
            mIntent = getLaunchIntent(name);

            if (mIntent == null) {
                if (DBG)
                    LogUtil.e(TAG, "There's no activity");

                mIntent = null;
                return;
            }

            mPkgName = name.getPackageName();
            mClsName = name.getClassName();

            // resolveActivity returns null when no installed activity matches the intent. The item
            // then keeps a null intent, and setEachItem drops it.
            ResolveInfo info = mPm.resolveActivity(mIntent, 0);

            if (info == null) {
                if (DBG)
                    LogUtil.e(TAG, "There's no activity");

                mIntent = null;
                return;
            } else {
                mIcon.setImageDrawable(createIconThumbnail(getFullResIcon(
                        info),
                        context));
                mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                try {
                    mPm.getActivityInfo(name, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            this.setFocusableInTouchMode(true);
        }
    }

    /**
     * Inflates the view of a single shortcut item.
     *
     * @return An inflated shortcut item view.
     */
    protected View getShortcutItemView() {
        // The layout is inflated with this view as the parent, which supplies layout parameters,
        // but it is not attached; ShortcutItem adds it itself.
        return LayoutInflater.from(getContext().getApplicationContext())
                .inflate(R.layout.keyguard_shortcut_item,
                        this, false);
    }

    /**
     * Processes touch events on a shortcut item.
     *
     * @return true if touch was handled, false if the item is faded out
     */
    protected boolean handleTouchItem(ShortcutItem v, MotionEvent event) {

        if (DBG)
            LogUtil.d(TAG, "onTouch()");

        float x, y;
        x = event.getX();
        y = event.getY();

        LogUtil.i(TAG, "onTouch, x = " + x + ", y = " + y);

        final Animation animation = v.getAnimation();

        // An item whose current animation is the kept fade-out ignores touches and returns false,
        // so the event is not consumed.
        if (animation == mFadeOutAnimation) {
            LogUtil.d(TAG, "faded out");
        } else {

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                LogUtil.e(TAG, "action down");
                // The other items are faded out first; the pressed item then lights its glow and
                // resets its distance ratio.
                hideOtherShortcuts(v, true);
                v.onPressed(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Touch maximum distance
                final int REF_DISTANCE = 3 * v.getMeasuredWidth() / 2;
                // The ratio is the touch distance from the item centre divided by 1.5 item widths.
                // For a 120x120 item, the reference is 180; a touch at 190,60 is 130 from the
                // centre, giving a ratio of about 0.72, which still draws a full glow.
                double distanceFromIcon = 0.0;
                final int halfWidth = v.getMeasuredWidth() / 2;
                final int halfHeight = v.getMeasuredHeight() / 2;

                // calculate distance
                int xDistance = (int) (x - halfWidth);
                int yDistance = (int) (y - halfHeight);
                distanceFromIcon = Math.sqrt(Math.pow(xDistance, 2) +
                        Math.pow(yDistance, 2));

                distanceFromIcon = distanceFromIcon / REF_DISTANCE;
                v.setOpacity(distanceFromIcon);

                break;
            }
            case MotionEvent.ACTION_UP: {
                // The other items are restored and the press cleared before launching;
                // launchShortcut waits for authentication before starting anything.
                hideOtherShortcuts(v, false);
                v.onPressed(false);
                launchShortcut(v);
                break;
            }
            // A cancel restores the same state as a release but launches nothing.
            case MotionEvent.ACTION_CANCEL: {
                hideOtherShortcuts(v, false);
                v.onPressed(false);
                break;
            }
            default:
                break;
            }
            v.setTag("ShortcutWidget");
            return true;
        }
        return false;
    }
}
