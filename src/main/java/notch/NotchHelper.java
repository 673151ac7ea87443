/*
 * Singleton implementation of NotchScreen built on the platform display cutout API. Every query
 * goes through cutoutRects, which returns an empty list below API 28, so such devices count as
 * having no notch. getNotchInfo fills a NotchProperty and calls the callback before returning.
 * setDisplayInNotch lets the window draw into short-edge cutouts and does nothing below API 28.
 */
package notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于系统显示缺口接口（Android 9 起）的刘海屏工具。
 */
public final class NotchHelper implements NotchScreen {

    private static final NotchHelper INSTANCE = new NotchHelper();

    private NotchHelper() {
    }

    public static NotchHelper getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isNotchScreen(Activity activity) {
        return !cutoutRects(activity).isEmpty();
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Short-edges mode lets content extend into cutouts on the short edges of the screen
            // in both orientations.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /** 同步回调 */
    @Override
    public void getNotchInfo(Activity activity, NotchCallback callback) {
        NotchProperty property = new NotchProperty();
        property.notchRects = cutoutRects(activity);
        property.isNotch = !property.notchRects.isEmpty();
        callback.onResult(property);
    }

    /**
     * 窗口已附着时取窗口 insets 的缺口，否则（如 onCreate 中）取屏幕的缺口（Android 10 起）。
     */
    private static List<Rect> cutoutRects(Activity activity) {
        if (Build.VERSION.SDK_INT < 28) {
            return new ArrayList<>();
        }
        DisplayCutout cutout = null;
        // getRootWindowInsets is null until the decor view is attached to a window.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            cutout = insets.getDisplayCutout();
        }
        // Falls back to the display's own cutout, which is only available from API 29.
        if (cutout == null && Build.VERSION.SDK_INT >= 29) {
            cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
        }
        // Always returns a new mutable list, empty when there is no cutout, never null.
        return cutout == null ? new ArrayList<Rect>() : new ArrayList<>(cutout.getBoundingRects());
    }
}
