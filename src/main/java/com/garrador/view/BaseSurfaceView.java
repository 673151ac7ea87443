/*
 * Tracks timed prompt clips. play records a clip and a status and schedules a completion on the
 * main thread after CLIP_DURATION. When the completion fires, the view returns to the idle status
 * and calls the callback chosen by the status that finished. A newer play or stop cancels the
 * pending completion, so only the latest clip reports. Callbacks run on the main looper whatever
 * thread called play.
 */
package com.garrador.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 提示片段的播放器：play(clip, status) 播放一段提示，播完后回到空闲（状态 6），
 * 再按播放时的状态通知对应的回调：1、3 下一个动作；2 人脸入框提示；4 失败；5 通过；7-13 动作提示。
 */
public class BaseSurfaceView extends SurfaceView {

    public static final int STATUS_IDLE = 6;
    /** 每段提示的时长（毫秒） */
    public static final long CLIP_DURATION = 1200;

    public interface ActionCompletionCallback {
        void onCompletion();
    }

    public interface FaceInCompletionCallback {
        void onCompletion();
    }

    public interface FailCompletionCallback {
        void onCompletion();
    }

    public interface NextOneCompletionCallback {
        void onCompletion();
    }

    public interface PassCompletionCallback {
        void onCompletion();
    }

    /**
     * Bound to the main looper so completions, and the callbacks they trigger, run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so getStatus called from other threads sees changes made on the main thread.
     */
    private volatile int status = STATUS_IDLE;
    private int clip = -1;

    private ActionCompletionCallback actionCallback;
    private FaceInCompletionCallback faceInCallback;
    private FailCompletionCallback failCallback;
    private NextOneCompletionCallback nextOneCallback;
    private PassCompletionCallback passCallback;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            onClipCompleted();
        }
    };

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 播放提示片段 clip，之前未播完的片段被打断且不回调。
     *
     * @param status 播放期间的状态，决定播完后的回调
     */
    public void play(int clip, int status) {
        // Removing first keeps at most one completion pending; the interrupted clip's callback is
        // dropped.
        handler.removeCallbacks(completion);
        this.clip = clip;
        this.status = status;
        handler.postDelayed(completion, CLIP_DURATION);
    }

    public int getStatus() {
        return status;
    }

    public void stop() {
        handler.removeCallbacks(completion);
        clip = -1;
        status = STATUS_IDLE;
    }

    private void onClipCompleted() {
        // The status is captured and reset to idle before any callback runs, so a callback that
        // calls play for the next clip keeps that clip's new status.
        int finished = status;
        clip = -1;
        status = STATUS_IDLE;
        switch (finished) {
            case 1:
            case 3:
                if (nextOneCallback != null) {
                    nextOneCallback.onCompletion();
                }
                break;
            case 2:
                if (faceInCallback != null) {
                    faceInCallback.onCompletion();
                }
                break;
            case 4:
                if (failCallback != null) {
                    failCallback.onCompletion();
                }
                break;
            case 5:
                if (passCallback != null) {
                    passCallback.onCompletion();
                }
                break;
            default:
                // Statuses 7 to 13 share one callback; 6 (idle) and any other value finish without
                // a callback.
                if (finished >= 7 && finished <= 13 && actionCallback != null) {
                    actionCallback.onCompletion();
                }
                break;
        }
    }

    public void setActionCompletionCallback(ActionCompletionCallback callback) {
        actionCallback = callback;
    }

    public void setFaceInCompletionCallback(FaceInCompletionCallback callback) {
        faceInCallback = callback;
    }

    public void setFailCompletionCallback(FailCompletionCallback callback) {
        failCallback = callback;
    }

    public void setNextOneCompletionCallback(NextOneCompletionCallback callback) {
        nextOneCallback = callback;
    }

    public void setPassCompletionCallback(PassCompletionCallback callback) {
        passCallback = callback;
    }
}
