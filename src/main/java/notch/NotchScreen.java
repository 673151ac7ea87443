/*
 * Contract for display cutout queries: whether the screen has one, letting a window extend into
 * it, and delivering the cutout rectangles through NotchCallback in a NotchProperty whose list
 * starts empty, not null.
 */
package notch;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 刘海（显示缺口）屏的查询。
 */
public interface NotchScreen {

    boolean isNotchScreen(Activity activity);

    /** 让窗口内容延伸到缺口区域 */
    void setDisplayInNotch(Activity activity);

    void getNotchInfo(Activity activity, NotchCallback callback);

    interface NotchCallback {
        void onResult(NotchProperty notchProperty);
    }

    class NotchProperty {
        public boolean isNotch;
        /** 缺口区域（屏幕坐标） */
        public List<Rect> notchRects = new ArrayList<>();
    }
}
