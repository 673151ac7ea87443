/*
 * Singleton that keeps a weak reference to the Activity passed to initEngine and clears it in
 * finishEngine, so getActivity returns null before init, after finish, or once that Activity has
 * been collected. It also reads the native engine's version string, which initEngine logs and
 * which isBate parses for an expiry date to decide whether the engine is a Demo build.
 */
package dalravex.engine;

import android.app.Activity;
import android.content.Context;

import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 识别引擎的初始化与释放
 */
public class EngineManager {

    private static final EngineManager INSTANCE = new EngineManager();

    private WeakReference<Activity> activity;

    private EngineManager() {
    }

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化引擎，记下调用的Activity（异步识别在其UI线程回调）
     * @param context Context
     */
    public void initEngine(Context context) {
        activity = context instanceof Activity ? new WeakReference<Activity>((Activity) context) : null;
        LogUtils.i("initEngine " + getKernelVersion());
    }

    public void finishEngine() {
        activity = null;
    }

    /**
     * @return initEngine 传入的Activity，未初始化时为null
     */
    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }

    /**
     * 引擎版本，形如 "name;VALIDyyyy-MM-dd"
     */
    private String getKernelVersion() {
        // The native call fills a fixed 128-byte buffer; a nonzero return is treated as failure,
        // and an empty string then makes isBate return true.
        byte[] buffer = new byte[128];
        if (DALRAVEXEngine.nativeGetVersion(buffer) != 0) {
            return "";
        }
        // The text ends at the first zero byte, or at 128 bytes if there is none, so trailing zero
        // padding is not decoded.
        int count = 0;
        while (count < buffer.length && buffer[count] != 0) {
            count++;
        }
        try {
            return new String(buffer, 0, count, "GBK");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * @return 判断是否为Demo版本：有效期距今不足366天（或读不到有效期）即为Demo
     */
    public boolean isBate() {
        // For a parts[1] shaped like "VALIDyyyy-MM-dd", characters 5 to 14 are the date; anything
        // shorter than 15 characters, or without a ';', counts as Demo.
        String[] parts = getKernelVersion().split(";");
        if (parts.length < 2 || parts[1].length() < 15) {
            return true;
        }
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(parts[1].substring(5, 15));
            // The product is evaluated left to right: 366*24*60*60 still fits in an int, and the
            // trailing 1000L makes the final multiply long, so the millisecond total does not
            // overflow.
            return date.getTime() - new Date().getTime() < 366 * 24 * 60 * 60 * 1000L;
        } catch (ParseException e) {
            return true;
        }
    }
}
