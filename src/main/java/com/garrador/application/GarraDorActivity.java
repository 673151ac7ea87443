/*
 * Runs a face liveness check on the camera preview: the user is first guided to place a face
 * inside a frame, then prompted through a configured list of actions, and the outcome goes to a
 * success or failure screen or back to the caller as an activity result. onCreate reads the
 * options, initialises LiveDetector and the license, builds the views, registers the detector
 * listeners and starts a 60 second countdown that only covers the guide phase. Preview frames flow
 * through onPreviewFrame into LiveDetector and into a cache of face pictures. Detector listeners
 * and BaseSurfaceView completion callbacks share flags such as guideFinished, isResultSent,
 * isFinished and actionIndex to move from one action to the next, while a progress thread times
 * each action. When every action passes, a cached picture is checked, saved, optionally
 * watermarked and PGP-wrapped, and returned as bytes; any failure records a result code and ends
 * the activity.
 */
package com.garrador.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hisign.facedetectv1small.FaceDetect;
import com.hisign.garrador.HisignAuth;
import com.hisign.matching.UvcInputAPI;
import com.garrador.data.ValueUtils;
import com.garrador.utils.CameraUtils;
import com.garrador.utils.CheckPermissionsActivity;
import com.garrador.utils.FileUtils;
import com.garrador.utils.LogUtil;
import com.garrador.utils.PgpUtil;
import com.garrador.utils.ScreenUtils;
import com.garrador.utils.StringUtils;
import com.garrador.utils.ToolUtils;
import com.garrador.utils.VersionUtils;
import com.garrador.view.BaseSurfaceView;
import com.garrador.view.RoundProgressBarView;
import com.mylibrary.R;

import engine.LiveDetector;

import picbuffer.Counter;
import picbuffer.FacePicture;
import picbuffer.PictureBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import notch.NotchHelper;
import notch.NotchScreen;

/**
 * The activity is its own SurfaceHolder callback, so the camera is opened only once the preview
 * surface exists, and it implements Camera.PreviewCallback so onPreviewFrame can take frames once
 * CameraUtils.startPreview is handed this activity.
 */
public class GarraDorActivity extends CheckPermissionsActivity implements SurfaceHolder
        .Callback, Camera.PreviewCallback {

    private final String tag = GarraDorActivity.class.getSimpleName();

    /**
     * Static and shared by every instance in the process; onCreate points it at the cache folder
     * "facelive", and savePicture resets it after each save attempt.
     */
    private static String savePath;
    //最优图片名称
    private static String bestPicName = System.currentTimeMillis() + "bestPic.jpg";

    //刘海屏
    private NotchHelper notchHelper = NotchHelper.getInstance();


    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private TextView tipText;
    private ImageView guiderView, succeedView, faceRectView;
    private TextView remindText;
    private RoundProgressBarView progressBar;
    private ImageView actionAnimView;

    private BaseSurfaceView detectView;

    private Handler handler;
    private RelativeLayout tipLayout;
    /**
     * Read in onCreate before onResume forces full brightness, and written back in onPause so the
     * window returns to the brightness it had before the check.
     */
    private float originalBrightness;
    /**
     * Set only in onPause; together with isStopped it makes onPreviewFrame ignore all later
     * frames.
     */
    private boolean isPaused;
    /**
     * Also set only in onPause; the completion callbacks and showAction check it so nothing new is
     * prompted or reported once the activity is leaving the screen.
     */
    private boolean isStopped;
    /**
     * Set as soon as any result path starts or the user backs out; onPause uses it to decide
     * whether the run was abandoned and must report result code -2.
     */
    private boolean isFinished;
    /**
     * Cleared when the no-face hint plays and set again by the face-in completion callback, so
     * after a hint the guide cannot finish until that callback has fired.
     */
    private boolean isFaceIn = false;
    private boolean isHintShown = false;
    /**
     * Set by the first detector listener that reports a final outcome, so every later listener
     * result in the same run is ignored.
     */
    private boolean isResultSent;
    /**
     * Switches onPreviewFrame from guide-phase face detection to frame submission, and arms the
     * failure listeners, which do nothing before it is true.
     */
    private boolean guideFinished;

    // 人脸图片缓存
    private PictureBuffer pictureCache = new PictureBuffer(ValueUtils.getMaxImgNum());

    /**
     * Holds the returned picture; processPicture reads it back from disk and buildPgpPicture may
     * replace it with PGP output before it goes into the result bundle as pic_result.
     */
    private byte[] picBytes;
    /**
     * Action codes after loadActions: 0 gaze, 1 shake, 2 nod, 7 open mouth, 9 blink, matching the
     * cases in showAction.
     */
    private int[] actions;

    /**
     * Set by resetState after the guide finishes; frames reach LiveDetector.submitFrame only once
     * it is true.
     */
    private boolean isCollecting;
    private boolean isAllPass;
    private boolean isActionPassed;

    /**
     * Counts every preview callback, including frames that are dropped, so the first nine frames
     * after the camera starts are never processed.
     */
    private int frameCount;
    /**
     * Mirrors the action last handed to LiveDetector; it is set to 6 between two prompts, and
     * frame caching during the action phase happens only while it is 0.
     */
    private int currentAction;

    /**
     * Both rectangles come from the "previewRect" and "faceLimitRect" options when given,
     * otherwise layoutPreview computes them; every face detection call receives both.
     */
    private Rect previewRect;
    private Rect faceLimitRect;

    private boolean isProgressRunning;
    /**
     * Milliseconds the progress thread sleeps per step; zero marks the current action as no longer
     * able to time out.
     */
    private int progressDelay;
    private int progress;
    private Thread progressThread;

    /**
     * Taken from CameraUtils when the surface is created and passed to the YUV mirror call for
     * every frame.
     */
    private int dataRotation;
    AnimationDrawable guideAnim;

    /**
     * Index into actions of the action being prompted; resetState sets it to 0 and the next-one
     * completion callback advances it.
     */
    private int actionIndex;
    /**
     * Counts passed actions in this run; all actions have passed when it equals actions.length.
     */
    private int passCount;
    /**
     * True from the start of each action prompt until its pass is reported; the progress thread
     * fails the run only while it is still true.
     */
    private boolean isWaitingAction = true;
    private boolean saveToSdcard;

    /**
     * Counts out-of-frame reports during the guide phase; the hint is played only when it reaches
     * exactly 30.
     */
    private int noFaceCount = 0;

    /**
     * One letter for the last prompted action (g, s, n, l, r, o or b) and sent as "mMove" with a
     * failure; it stays "o" if no action was ever prompted.
     */
    private String moveCode = "o";
    /**
     * Result code sent as "mRezion" on failure; every failure path overwrites it before calling
     * postFail, and "-1000" remains only when none did.
     */
    private String resultCode = "-1000";
    //环境亮度
    private boolean isDark = false;
    //是手机否刘海屏
    private boolean isNotchScreen = false;
    //刘海屏高度
    private int notchHeight = 0;
    //标题栏当前是否已按刘海（或固定值）加高
    private boolean isBarRaised = false;

    /**
     * Cleared by initDetection when the action list contains gaze (0), so guide-phase frames are
     * cached only when there is no gaze action whose frames can be cached later.
     */
    private boolean isGazeEnabled = true;

    public GarraDorActivity() {
        new Counter(3);
        new Counter(1);
        new Counter(1);
        new Counter(1);
        new Counter(1);
    }

    /**
     * Posted one second after each prompt so the user sees and hears it before LiveDetector is
     * told to look for exactly that one action.
     */
    Runnable startActionRunnable = new Runnable() {
        @Override
        public void run() {
            if (LiveDetector.getInstance() != null) {
                LiveDetector.setCurrentActions(new int[]{actions[actionIndex]});
                currentAction = actions[actionIndex];
                // For gaze, detection is switched on a further 2.5 seconds later, about 3.5
                // seconds after the prompt appears.
                if (currentAction == 0) {
                    handler.postDelayed(enableDetectRunnable, 2500);
                }
            }

        }
    };

    /**
     * The only place in this class where detection is switched back on after initDetection turns
     * it off; releaseResources removes it if it is still pending.
     */
    Runnable enableDetectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                LiveDetector.setDetectEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * 动作检测判断接口
     **/
    private void registerCallbacks() {
        // Wires BaseSurfaceView playback completion events into the action flow; each UI change is
        // posted through handler, and the isStopped and isResultSent checks stop stale events from
        // reacting after a run has ended.
        this.detectView.setActionCompletionCallback(new BaseSurfaceView.ActionCompletionCallback() {
            public void onCompletion() {

                if (!GarraDorActivity.this.isStopped && !GarraDorActivity.this.isResultSent) {

                    // Plays the pass sound and success image here only when an action has passed
                    // but not the whole list; this is the path for a pass reported while the view
                    // status was not 6, so the pass listener left isActionPassed set.
                    if (GarraDorActivity.this.isActionPassed && !GarraDorActivity.this.isAllPass) {
                        GarraDorActivity.this.detectView.play(11, 3);
                        GarraDorActivity.this.handler.post(new Runnable() {
                            public void run() {
                                GarraDorActivity.this.showSucceedAnim();

                                LogUtil.e(GarraDorActivity.this.tag, "hasActionSuccess--------------动作声音结束,  nextone声音结束");
                            }
                        });
                    }
                }
            }
        });
        this.detectView.setFaceInCompletionCallback(new BaseSurfaceView.FaceInCompletionCallback() {
            public void onCompletion() {

                if (GarraDorActivity.this.isStopped || GarraDorActivity.this.isResultSent) {
                    return;
                }
                // Lets the face-in listener finish the guide even though the no-face hint has been
                // shown.
                GarraDorActivity.this.isFaceIn = true;
            }
        });
        this.detectView.setFailCompletionCallback(new BaseSurfaceView.FailCompletionCallback() {
            public void onCompletion() {
                // Posts the failure only while the run is live and a handler exists, so a late
                // failure sound cannot end a run that already has a result.
                if ((!GarraDorActivity.this.isStopped) && (!GarraDorActivity.this.isResultSent) && (GarraDorActivity.this.handler != null)) {
                    GarraDorActivity.this.handler.post(new Runnable() {
                        public void run() {
                            GarraDorActivity.this.postFail();
                        }
                    });
                }
            }
        });
        this.detectView.setNextOneCompletionCallback(new BaseSurfaceView.NextOneCompletionCallback() {
            public void onCompletion() {
                // The success image is hidden before the stop check, so it also disappears after
                // the run has ended.
                GarraDorActivity.this.handler.post(new Runnable() {
                    public void run() {
                        GarraDorActivity.this.hideSucceedView();
                    }
                });
                if (GarraDorActivity.this.isStopped || GarraDorActivity.this.isResultSent) {
                    return;
                }
                // Advancing here rather than in the pass listener keeps the next prompt waiting
                // until the success playback has finished.
                GarraDorActivity.this.actionIndex = GarraDorActivity.this.actionIndex + 1;
                // Only indices 1 to 7 trigger a new prompt; any other index leaves the screen as
                // it is, so at most eight actions are prompted in one run.
                if ((1 == GarraDorActivity.this.actionIndex) || (2 == GarraDorActivity.this.actionIndex) || (3 == GarraDorActivity.this.actionIndex)
                        || (4 == GarraDorActivity.this.actionIndex) || (5 == GarraDorActivity.this.actionIndex) || (6 == GarraDorActivity.this.actionIndex)
                        || (7 == GarraDorActivity.this.actionIndex)) {
                    // Clearing the pass flag and ending the old progress thread must happen before
                    // showAction starts a new thread for the next action.
                    GarraDorActivity.this.isActionPassed = false;
                    GarraDorActivity.this.stopProgress();
                    LogUtil.i(GarraDorActivity.this.tag, "+++++++ 1281 ++++++++");
                    GarraDorActivity.this.handler.post(new Runnable() {
                        public void run() {
                            GarraDorActivity.this.showActionAnimation(GarraDorActivity.this.actionIndex);
                            GarraDorActivity.this.showAction(GarraDorActivity.this.actionIndex);
                        }
                    });
                }
            }
        });
        this.detectView.setPassCompletionCallback(new BaseSurfaceView.PassCompletionCallback() {
            public void onCompletion() {
                GarraDorActivity.this.handler.post(new Runnable() {
                    public void run() {
                        GarraDorActivity.this.hideSucceedView();
                    }
                });
                if (GarraDorActivity.this.isStopped || GarraDorActivity.this.isResultSent) {
                    return;
                }
                // Reports success when the final pass playback completes; isFinished keeps onPause
                // from treating the closing activity as abandoned.
                GarraDorActivity.this.postSuccess();
                GarraDorActivity.this.isFinished = true;
            }
        });
    }

    /**
     * Runs from onCreate after the handler exists, because init and license failures call
     * postFail, which does nothing without a handler.
     */
    private void initDetection() {
        loadActions();
        // The detector is initialised with the whole action list; -10 becomes result code -1013
        // and any other non-zero code -1012.
        int errorCode = LiveDetector.init(this.actions);
        // Starts on the first action so currentAction is meaningful even before the guide ends.
        currentAction = actions[0];


        // Detection stays off until enableDetectRunnable turns it on.
        LiveDetector.setDetectEnabled(false);
        if (errorCode == -10) {
            resultCode = "-1013";
            postFail();
            isFinished = true;
        } else if (errorCode != 0) {
            resultCode = "-1012";
            postFail();
            isFinished = true;
        }
        // The license check runs even when init has already failed, so both checks can post a
        // failure; 0 passes, 1 maps to -1013 and any other value to -1012.
        int checkLicResult = checkLicense();
        LogUtil.e(tag, "checkLic = " + checkLicResult);
        if (checkLicResult == 1) {
            resultCode = "-1013";
            postFail();
            isFinished = true;
        } else if (checkLicResult != 0) {
            resultCode = "-1012";
            postFail();
            isFinished = true;
        }
        // The view is created in code with a null attribute set rather than found in the layout,
        // and the completion callbacks can only be registered after it exists.
        detectView = new BaseSurfaceView(GarraDorActivity.this, null);
        registerCallbacks();
        // One gaze entry anywhere in the list is enough to stop caching frames during the guide.
        for (int i : actions) {
            if (i == 0) {
                isGazeEnabled = false;
                break;
            }
        }
    }

    private int checkLicense() {
        // A missing or empty asset yields null, which is passed straight to HisignAuth.CheckLic
        // together with the product id.
        byte[] license = readAssetFile("garrador.lic");
        String licText = license != null ? new String(license) : null;
        return HisignAuth.CheckLic(licText, VersionUtils.getProductID());
    }

    /**
     * Uses available() as the full size and reads once into a buffer of that size; it returns null
     * when the asset is empty or opening or reading throws.
     */
    private byte[] readAssetFile(String fileName) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            int available = inputStream.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                inputStream.read(buffer);
                inputStream.close();
                return buffer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 加载动作指令
    private void loadActions() {
        // A configured 3 is stored as 7 and a configured 4 as 9, so a list of 1, 3 and 4 becomes
        // 1, 7 and 9, which showAction prompts as shake, open mouth and blink.
        this.actions = StringUtils.stringToInts(ValueUtils.getActions());
        for (int i = 0; i < this.actions.length; i++) {
            if (this.actions[i] == 3) {
                this.actions[i] = 7;
            }
            if (actions[i] == 4) {
                actions[i] = 9;
            }
        }
        // Shuffling happens before truncation, so with random order enabled the kept actions are a
        // random subset.
        if (ValueUtils.isRandomable()) {
            shuffleActions();
        }
        String mSelectActionsNum = ValueUtils.getSelectActionsNum();
        // "-1" keeps every action; any other value must parse as an integer, otherwise parseInt
        // throws NumberFormatException and onCreate fails.
        if (!mSelectActionsNum.equals("-1")) {
            int num = Integer.parseInt(mSelectActionsNum);
            int[] temp = new int[num];
            // With 5 actions and a value of 3 only the first three are kept; a value larger than
            // the list shows a toast and keeps the full list.
            if (num <= this.actions.length) {
                for (int i = 0; i < num; i++) {
                    temp[i] = this.actions[i];
                }
                this.actions = temp;
            } else {
                Toast.makeText(getApplicationContext(), "selectActionsNum不应大于actions,使用默认值-1", Toast
                        .LENGTH_LONG).show();
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 刘海屏手机需要做特殊处理单独处理
        initNotchScreen();

        // Must run before the holder is taken, because it finds previewView and sets its size and
        // position.
        layoutPreview();
        surfaceHolder = previewView.getHolder();
        // Keeps the display on while the preview surface is shown, without a wake lock.
        surfaceHolder.setKeepScreenOn(true); // 保持屏幕常亮
        surfaceHolder.addCallback(this);

        tipLayout = findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_rl_tip"));
        tipText = findViewById(FileUtils.getResIdByTypeAndName(this, "id", "htjc_tv_tip"));
        guiderView = findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_iv_guider"));
        // The guider image must have an animation drawable as its source; it is stopped here and
        // started only by onNoFaceDetected.
        guideAnim = (AnimationDrawable) guiderView.getDrawable();
        guideAnim.stop();
        succeedView =  findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_iv_succeed"));
        faceRectView =  findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_iv_facerect"));
        progressBar =  findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_progress_bar"));
        final ImageView backView = findViewById(FileUtils
                .getResIdByTypeAndName(this, "id", "htjc_iv_return"));
        // Marks the run finished before calling finish so onPause does not report -2 for a
        // deliberate back press; a second tap is ignored.
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isFinished) {
                    return;
                }
                isFinished = true;
                finish();
            }
        });
        TextView licenseTest = findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_tv_license"));
        if (licenseTest != null) {
            // The label is shown only while HisignAuth reports a test license, and a layout
            // without the view is allowed.
            licenseTest.setVisibility(HisignAuth.isLicenseTest() ? View.VISIBLE : View.INVISIBLE);
        }
        remindText = findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_tv_remind"));
        actionAnimView = findViewById(FileUtils.getResIdByTypeAndName(this, "id",
                "htjc_action_anim"));

    }



    /**
     * Swaps the guide animation for the face frame and starts the first action 100 ms later on the
     * main thread.
     */
    private void finishGuide() {
        guideFinished = true;
        faceRectView.setVisibility(View.VISIBLE);
        guiderView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            public void run() {
                GarraDorActivity.this.resetState();
            }
        }, 100);
    }

    /**
     * Starts the action phase from the first action; isCollecting also allows onPreviewFrame to
     * begin submitting frames.
     */
    private void resetState() {
        passCount = 0;
        actionIndex = 0;
        isCollecting = true;
        showActionAnimation(0);
        showAction(actionIndex);
    }

    /**
     * Navigation is always posted, so callers on a timer, progress or detector thread never touch
     * views or start activities directly; with no handler nothing happens.
     */
    private void postFail() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigateToFail();
                }
            });
        }
    }

    /**
     * Called from onPause; pending prompts and timers are cancelled first so none of them can fire
     * into a detector that has been reset.
     */
    private void releaseResources() {
        handler.removeCallbacks(this.startActionRunnable);
        handler.removeCallbacks(this.enableDetectRunnable);

        cancelCountdown();
        stopProgress();

        LiveDetector.setSubmitEnabled(false);
        LiveDetector.setDetectEnabled(false);
        LiveDetector.setDetectListener(null);
        // Drops every detector listener, including the single-frame listener, before
        // LiveDetector.reset.
        setDetectCallbacks(true);
        LiveDetector.reset();

        FileUtils.setmSaveBitmapIndex(0);
        FileUtils.setTmpIndex(0);
        progress = 0;
        // Cached frames from this run are discarded so a later run cannot return them.
        pictureCache.clear();
        System.gc();
    }

    /**
     * Fisher–Yates shuffle: for 3 actions, index 2 swaps with a random index in 0 to 2, index 1
     * with 0 or 1, and index 0 only with itself.
     */
    private void shuffleActions() {
        Random random = new Random();
        for (int i = this.actions.length - 1; i >= 0; i--) {
            swapActions(random.nextInt(i + 1), i);
        }
    }

    /**
     * Takes an index into actions, not an action code; it sets the prompt text, the move letter
     * and the view playback, starts the timeout bar and schedules startActionRunnable.
     */
    private void showAction(int index) {
        String tips = null;
        LogUtil.i(this.tag, "show positions[index] = " + this.actions[index]);
        // Returning here also skips startProgress and startActionRunnable, so a stopped activity
        // gets no new timeout thread.
        if (isStopped) {
            return;
        }
        switch (this.actions[index]) {
            case 0:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_gaze"));
                moveCode = "g";
                this.detectView.play(2, 7);
                break;
            case 1:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_shake"));
                moveCode = "s";
                this.detectView.play(0, 8);
                break;
            case 2:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_nod"));
                moveCode = "n";
                this.detectView.play(1, 9);
                break;
            case 3:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_left"));
                moveCode = "l";
                this.detectView.play(6, 10);
                break;
            case 4:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_right"));
                moveCode = "r";
                this.detectView.play(12, 11);
                break;
            case 7:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_openmouth"));
                moveCode = "o";
                this.detectView.play(7, 13);
                break;
            case 9:
                tips = getResources().getString(FileUtils.getResIdByTypeAndName
                        (GarraDorActivity.this, "string", "htjc_blink"));
                moveCode = "b";
                this.detectView.play(9, 12);
            default:
                break;
        }
        // The prompt text is left unchanged once a result is on its way.
        if (!isFinished) {
            this.remindText.setText(tips);
            this.remindText.invalidate();
        }
        // A new progress thread starts for every prompt; the caller is expected to have stopped
        // the previous one.
        startProgress();
        this.handler.postDelayed(this.startActionRunnable, 1000);
    }

    /**
     * Returns true only after all actions passed and a cached frame yields a file that starts with
     * the JPEG start marker and ends with the end marker; the loop moves on to the next cached
     * frame whenever a check fails.
     */
    private boolean savePicture(boolean savePgpOnly) {
        Iterator<Map.Entry<FacePicture, byte[]>> iterator = pictureCache.getPictures().entrySet().iterator();
        // This list is the one savePicByBlur is expected to fill, which is why it is emptied just
        // before the save and its first entry read right after.
        List<String> fileList = FileUtils.getPicPath();
        if (this.isAllPass) {
            while (iterator.hasNext()) {
                byte[] jpegData = iterator.next().getValue();
                if ((this.isAllPass) && (jpegData.length > 0)) {
                    fileList.removeAll(fileList);
                    FileUtils.savePicByBlur(jpegData, null);
                    // Reads back the blurred image through the first path in the list; picBytes
                    // now holds the saved file, not the raw preview frame.
                    picBytes = FileUtils.imageToByte(fileList.get(0));
                    // 校验JPEG文件头和文件尾
                    if ((picBytes != null) && (picBytes.length > 0) && ((picBytes[0] & 0xFF) == 255) && ((picBytes[1] & 0xFF) == 216)
                            && ((picBytes[(picBytes.length - 2)] & 0xFF) == 255) && ((picBytes[(picBytes.length - 1)] & 0xFF) == 217)) {
                        // Writes the verified image to the fixed name under savePath; the
                        // watermark and PGP steps both work on this file.
                        FileUtils.saveImageByByteAndPath(picBytes, savePath + bestPicName);
                        // Watermarking needs the flag, a title and a position string, which is
                        // parsed into ints the same way as the action list.
                        if ((ValueUtils.isWaterable())
                                && (StringUtils.isNotNull(ValueUtils.getWaterTitle()))
                                && (StringUtils.isNotNull(ValueUtils.getWaterPositions()))) {
                            int[] positions = StringUtils.stringToInts(ValueUtils.getWaterPositions());
                            FileUtils.addWatermark(savePath + bestPicName, null, ValueUtils.getWaterTitle(), positions);
                        }

                        // savePgpOnly is passed through; a true result means picBytes holds the
                        // data that will be returned.
                        if (processPicture(savePath + bestPicName, savePgpOnly)) {
                            savePictureToFile();
                            // savePath is reset on both the success and the failure path.
                            savePath = saveToSdcard ? (FileUtils.getSdcardPath() + "/DCIM/") : (getCacheDir()
                                    .getPath() + "/facelive/");
                            return true;
                        }

                    }

                }

            }

        }
        // Reached when not all actions passed, the cache is empty or no cached frame passed the
        // checks; the caller then reports -1007.
        savePath = saveToSdcard ? FileUtils.getSdcardPath() + "/DCIM/" : getCacheDir().getPath() + "/facelive/";
        return false;
    }

    /**
     * Only signals the loop to stop without interrupting it, so a sleeping thread exits after its
     * current sleep; clearing progressThread also skips any further sleep.
     */
    private void stopProgress() {
        if (progressThread != null) {
            isProgressRunning = false;
            progressThread = null;
        }
    }

    /**
     * Called from onDestroy; callbacks are detached before the reference is dropped, so a late
     * playback completion cannot reach this activity, and the cache folder is deleted.
     */
    private void releaseDetectView() {
        if (detectView != null) {

            detectView.stop();
            detectView.setActionCompletionCallback(null);
            detectView.setFaceInCompletionCallback(null);
            detectView.setFailCompletionCallback(null);
            detectView.setNextOneCompletionCallback(null);
            detectView.setPassCompletionCallback(null);
            detectView = null;
        }
        FileUtils.deleteFile(FileUtils.getCachePath(), null);
    }

    /**
     * 按刘海高度（普通屏幕的TET-AN机型按固定值）调整标题栏高度和上边距
     *
     * @param isFold 屏幕高宽比大于2时为true
     */
    private void adjustBarForNotch(boolean isFold) {
        // Only a change between the tall and the plain ratio moves the bar, so repeated changes
        // do not shift it again.
        if (isFold == isBarRaised) {
            return;
        }
        // The flag stores the new state first; the bar is then raised by the distance for the tall
        // ratio or lowered by the same amount otherwise.
        isBarRaised = isFold;
        LinearLayout.LayoutParams barLp;
        LinearLayout.LayoutParams titleLp;
        LinearLayout layout = findViewById(R.id.htjc_bar_content);
        barLp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        RelativeLayout rlayout = findViewById(R.id.htjc_bar_title);
        titleLp = (LinearLayout.LayoutParams) rlayout.getLayoutParams();

        // Notch screens use the height found by initNotchScreen.
        if (isNotchScreen) {
            //手机是刘海屏
            int distance = notchHeight;
            LogUtil.i(tag, Build.MODEL + " isNotchScreen and isFold = " + isFold);
            if (!isFold) {
                barLp.height -= distance;
                layout.setLayoutParams(barLp);

                titleLp.topMargin -= distance;
                rlayout.setLayoutParams(titleLp);
            } else {
                barLp.height += distance;
                layout.setLayoutParams(barLp);

                titleLp.topMargin += distance;
                rlayout.setLayoutParams(titleLp);
            }
        } else {
            //是普通屏幕
            int distance = 0;
            // Plain screens move only for the one model string checked here, by a fixed 126
            // pixels; every other model uses 0, so only the flag changes.
            if (Build.MODEL.toUpperCase().contains("TET-AN")) {
                distance = 126;
            }

            LogUtil.i(tag, Build.MODEL + " is notNotchScreen and isFold = " + isFold);
            if (!isFold) {
                barLp.height -= distance;
                layout.setLayoutParams(barLp);

                titleLp.topMargin -= distance;
                rlayout.setLayoutParams(titleLp);
            } else {
                barLp.height += distance;
                layout.setLayoutParams(barLp);

                titleLp.topMargin += distance;
                rlayout.setLayoutParams(titleLp);
            }
        }
    }

    /**
     * 获取当前窗口亮度
     */

    private float getBrightness(Activity activity) {
        // Returns the window's own brightness override, which is BRIGHTNESS_OVERRIDE_NONE (-1)
        // when the window follows the system setting.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        return params.screenBrightness;
    }

    /**
     * Lets the content draw into the notch area and then, once the notch size is known, pushes the
     * title bar down below it.
     */
    private void initNotchScreen() {
        if (!notchHelper.isNotchScreen(this)) {
            //不是刘海屏
            LogUtil.i(tag ,Build.MODEL +"is not notchScreen device");
            return;
        }
        notchHelper.setDisplayInNotch(this);

        // The result arrives through a callback, so isNotchScreen, isBarRaised and notchHeight may
        // be set only after initViews has returned.
        notchHelper.getNotchInfo(this, new NotchScreen.NotchCallback() {
            @Override
            public void onResult(NotchScreen.NotchProperty notchProperty) {
                LogUtil.i(tag, "Is this screen notch? " + notchProperty.isNotch);
                if (!notchProperty.isNotch) {
                    return;
                }

                //按缺口区域调整标题栏
                for (Rect rect : notchProperty.notchRects) {
                    LinearLayout.LayoutParams barLp;
                    LinearLayout.LayoutParams titleLp;
                    LogUtil.i(tag, "notch screen Rect =  " + rect.toShortString());
                    LinearLayout layout = findViewById(FileUtils.getResIdByTypeAndName(
                            GarraDorActivity.this, "id", "htjc_bar_content"));
                    barLp = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    // With several notch rects the bar grows by each rect's bottom, while the top
                    // margin and notchHeight keep the last rect's bottom.
                    barLp.height += rect.bottom;
                    layout.setLayoutParams(barLp);

                    RelativeLayout rlayout = findViewById(FileUtils.getResIdByTypeAndName(
                            GarraDorActivity.this, "id", "htjc_bar_title"));
                    titleLp = (LinearLayout.LayoutParams) rlayout.getLayoutParams();
                    titleLp.topMargin = rect.bottom;
                    rlayout.setLayoutParams(titleLp);

                    isNotchScreen = true;
                    isBarRaised = true;
                    notchHeight = rect.bottom;
                }
            }
        });


    }

    /**
     * Takes an index into actions; for a code not in the switch, the image keeps its current
     * background, which is restarted as is.
     */
    private void showActionAnimation(int action) {
        if (isStopped) {
            return;
        }
        switch (actions[action]) {
            case 7:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimopenmouth);
                break;
            case 2:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimnod);
                break;
            case 1:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimshake);
                break;
            case 3:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimleft);
                break;
            case 4:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimright);
                break;
            case 9:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimblink);
                break;
            case 0:
                actionAnimView.setBackgroundResource(R.drawable.htjc_miaodaianimgaze);
                break;

            default:
                break;
        }
        // The background must be an animation list, otherwise the cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) actionAnimView.getBackground();
        animationDrawable.start();
    }

    /**
     * Limits how long the guide phase may take; it counts whole seconds on a java.util.Timer
     * thread and fails the run with -1001 when the count reaches zero.
     */
    class CountdownTimer {

        public int remainingSeconds = 0;
        private int intervalMs = 1000;

        private Timer timer = null;
        private TimerTask timerTask = null;

        public CountdownTimer(int millisInFuture, int countDownInterval) {
            this.intervalMs = countDownInterval;
            // 60000 ms becomes 60 seconds; the interval is meant to be a whole number of seconds,
            // since each tick subtracts intervalMs / 1000 in integer arithmetic.
            remainingSeconds = (int) Math.floor(millisInFuture / 1000);
        }

        public void schedule() {
            // A cancelled java.util.Timer cannot be scheduled again, so schedule always cancels
            // and builds a fresh timer and task.
            cancel();
            if (timer == null) {
                timer = new Timer();
            }
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    // Runs on the timer thread; with 60 seconds and 1000 ms ticks the 60th tick
                    // brings the count to 0, records -1001 and posts the failure through the
                    // handler.
                    public void run() {
                        if (remainingSeconds > 0) {
                            remainingSeconds -= (int) Math.floor(intervalMs / 1000);
                            LogUtil.i(tag, "倒计时---" + remainingSeconds);
                            if (remainingSeconds == 0) {
                                // 超过最大时间
                                resultCode = "-1001";
                                postFail();
                                isFinished = true;
                                CountdownTimer.this.cancel();
                            }
                        } else {
                            CountdownTimer.this.cancel();
                        }
                    }
                };
            }
            if (timer != null && timerTask != null) {
                // The first tick comes one interval after start, and later ticks follow every
                // interval.
                timer.schedule(timerTask, intervalMs, intervalMs);
            }
        }

        public void start() {
            schedule();
        }

        /**
         * Stops both the timer and the task and forgets them, so start can be called again later.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }

    /**
     * 60 seconds in 1 second steps; cancelCountdown sets the field to null and startCountdown
     * builds a new one when needed.
     */
    private CountdownTimer countdownTimer = new CountdownTimer(60000, 1000);

    private void swapActions(int a, int b) {
        int temp = this.actions[a];
        this.actions[a] = this.actions[b];
        this.actions[b] = temp;
    }

    /**
     * 设置亮度
     */

    private void setBrightness(Activity activity, float brightness) {
        // Applies to this window only; onResume passes 1.0 for full brightness and onPause
        // restores the value read in onCreate.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Reads the "comprehensive_set" bundle; with no bundle, the preview and face rectangles are
     * left for layoutPreview to compute.
     */
    private void applyConfig(Bundle config) {
        if (config != null) {
            // Defaults to 3 when the key is missing, and a non-numeric value throws from parseInt.
            int actionCount = Integer.parseInt(config.getString("selectActionsNum", "3"));
            ToolUtils.getInstance().applySettings(config, actionCount);
            // Expects left, top, right, bottom in that order; arrays of any other length are
            // ignored.
            int[] rect = config.getIntArray("previewRect");
            if ((rect != null) && (rect.length == 4)) {
                this.previewRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
            }
            rect = config.getIntArray("faceLimitRect");
            if ((rect != null) && (rect.length == 4)) {
                this.faceLimitRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
            }

        }
    }

    /**
     * 注册或清除检测结果回调
     *
     * @param clear 为true时清除所有回调
     */
    private void setDetectCallbacks(boolean clear) {

        // Installs all detector listeners when clear is false and removes them, including the
        // single-frame listener, when it is true; listeners may fire off the main thread, which is
        // why results go through postFail and postSuccess.
        LiveDetector.SingleFramePassListener callback = null;
        if (!clear) {

            LiveDetector.setBadResultListener(new LiveDetector.BadResultListener() {
                @Override
                public void onResult() {
                    // Each failure listener ends the run only once the guide is finished and no
                    // result has been sent; isResultSent is set first so other listeners stop at
                    // once.
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);
                        // With reason distinction enabled the quality failures get their own
                        // codes, -1008 here, -1009 for color and -1010 for continuity; otherwise
                        // all three report -1011.
                        if (ValueUtils.isDistinguishReason()) {
                            resultCode = "-1008";
                        } else {
                            resultCode = "-1011";
                        }
                        LogUtil.i(tag, "243 mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            LiveDetector.setBadColorListener(new LiveDetector.BadColorListener() {
                @Override
                public void onResult() {
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);

                        if (ValueUtils.isDistinguishReason()) {
                            resultCode = "-1009";
                        } else {
                            resultCode = "-1011";
                        }
                        LogUtil.i(tag, "onBadColorResult(), mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            LiveDetector.setBadContinuityListener(new LiveDetector.BadContinuityListener() {
                @Override
                public void onResult() {
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);

                        if (ValueUtils.isDistinguishReason()) {
                            resultCode = "-1010";
                        } else {
                            resultCode = "-1011";
                        }
                        LogUtil.i(tag, "onBadContinuityResult(), mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            // 动作类型错误
            LiveDetector.setBadMovementTypeListener(new LiveDetector.BadMovementTypeListener() {
                @Override
                public void onResult() {
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);
                        // A wrong movement type always reports -1005, whatever the distinction
                        // setting.
                        resultCode = "-1005";
                        LogUtil.i(tag, "onBadMovementTypeResult(), mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            LiveDetector.setNoFaceTypeListener(new LiveDetector.NoFaceTypeListener() {
                @Override
                public void onResult() {
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);
                        // Losing the face during the action phase reports -1002, and more than one
                        // face reports -1003.
                        resultCode = "-1002";
                        LogUtil.i(tag, "onNoFaceTypeResult(), mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            LiveDetector.setFaceHintListener(new LiveDetector.FaceHintListener() {
            });

            LiveDetector.setNotSingleFaceTypeListener(new LiveDetector.NotSingleFaceTypeListener() {
                @Override
                public void onResult() {
                    if (guideFinished && !isResultSent) {
                        isResultSent = true;
                        resetProgress(false);
                        resultCode = "-1003";
                        LogUtil.i(tag, "onNotSingleFaceTypeResult(), mRezion = " + resultCode);
                        postFail();
                        isFinished = true;
                    }
                }
            });

            // 某个动作通过后，全部动作通过时保存图片并转到结果界面
            LiveDetector.setGarraDorPassListener(new LiveDetector.GarraDorPassListener() {
                @Override
                public void onResult() {
                    // Runs once for each passed action; isWaitingAction is cleared so the progress
                    // thread can no longer time out this action.
                    isActionPassed = true;
                    passCount += 1;
                    isWaitingAction = false;
                    LogUtil.i(tag, "onGarraDorPass(), nSuccessCnt = " + actions.length + "----" + passCount);
                    // Only the pass that completes the list saves the picture; -1007 is reported
                    // when no cached frame could be turned into a valid picture.
                    if (actions.length == passCount) {
                        isAllPass = true;
                        if (guideFinished && !isResultSent) {
                            isResultSent = true;
                            // Keeps the thread but sets the step delay to 0, so the bar fills
                            // quickly and the thread ends without a timeout.
                            resetProgress(true);

                            if (savePicture(false)) {
                                postSuccess();
                            } else {
                                resultCode = "-1007";
                                postFail();
                            }
                            isFinished = true;
                        }
                    } else {
                        resetProgress(true);
                        // Status 6 means the view is already free, so the pass sound and success
                        // image play now; otherwise the action-completion callback plays them when
                        // the current playback ends.
                        int status = detectView.getStatus();
                        if (status == 6) {
                            isActionPassed = false;
                            detectView.play(11, 1);
                            showSucceedAnim();
                            LogUtil.i("cccc", "startSucceedAnim,活检动作结束后，闲置动作之前，nextone 语音之后");
                        } else {
                            LogUtil.i("cccc", "nextone 语音未结束");
                        }
                        // Code 6 is given to the detector between prompts until the next-one
                        // completion callback moves to the next action.
                        LiveDetector.setCurrentActions(new int[]{6});
                        currentAction = 6;
                    }
                }
            });

            LiveDetector.setTooDarkListener(new LiveDetector.TooDarkListener() {
                @Override
                public void onResult() {
                    // Shows the dark-light tip; the single-frame listener clears it when a frame
                    // passes again.
                    isDark = true;
                    showDarkTip();
                    LogUtil.i(tag, "光线过暗");
                }
            });


            LiveDetector.setPictureAvailableListener(new LiveDetector.PictureAvailableListener() {
            });
            // 无人脸或不在人脸框内
            LiveDetector.setFaceOutOfFrameListener(new LiveDetector.FaceOutOfFrameListener() {
                @Override
                public void onResult() {
                    LogUtil.i(tag, "无人脸或者不在人脸框内");
                    // Each out-of-frame report hides the tip and, before the guide finishes,
                    // counts toward the hint and empties the picture cache.
                    onNoFaceDetected();
                }
            });
            LiveDetector.setFaceInFrameListener(new LiveDetector.FaceInFrameListener() {
                @Override
                public void onResult() {
                    hideTipLayout();
                    // Ends the guide on a face in the frame unless the hint was shown and its
                    // face-in completion has not yet arrived.
                    if (!guideFinished && (isFaceIn || !isHintShown)) {
                        guideFinished = true;
                        restartGuide();
                        LogUtil.i(tag, "引导过程结束，开始动作检测");

                    }

                }
            });
            callback = new LiveDetector.SingleFramePassListener() {
                @Override
                public void onResult() {
                    // A passing single frame stops the guide animation and hides the tip.
                    guideAnim.stop();
                    if (tipLayout != null) {
                        isDark = false;
                        tipLayout.setVisibility(View.INVISIBLE);
                        LogUtil.i(tag, "单帧人脸检测通过");
                    }

                }
            };
        } else {
            LiveDetector.setBadResultListener(null);
            LiveDetector.setBadColorListener(null);
            LiveDetector.setBadContinuityListener(null);
            LiveDetector.setBadMovementTypeListener(null);
            LiveDetector.setNoFaceTypeListener(null);
            LiveDetector.setFaceHintListener(null);
            LiveDetector.setNotSingleFaceTypeListener(null);
            LiveDetector.setGarraDorPassListener(null);
            LiveDetector.setTooDarkListener(null);
            LiveDetector.setPictureAvailableListener(null);
            LiveDetector.setFaceOutOfFrameListener(null);
            LiveDetector.setFaceInFrameListener(null);
            callback = null;
        }

        // Set last so that both branches share one call: a new listener or null.
        LiveDetector.setSingleFramePassListener(callback);
    }

    /**
     * keepProgress true leaves the thread running with no delay so the bar finishes without a
     * timeout; false also stops the thread.
     */
    private void resetProgress(boolean keepProgress) {
        if (!keepProgress) {
            stopProgress();
        }
        progressDelay = 0;
    }

    /**
     * Only when ValueUtils.isAddRectable is on are the bytes wrapped as PGP with the "JPG" type;
     * picBytes then holds the wrapped data.
     */
    private synchronized void buildPgpPicture(byte[] data, String fileName) {
        if (ValueUtils.isAddRectable()) {
            // 用PGP打包
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PgpUtil.buildPGPFromStream(inputStream, outputStream, data.length, "JPG");
            picBytes = outputStream.toByteArray();
            // The wrapped data overwrites the JPEG at the same path only when saving to the SD
            // card is enabled for PGP.
            if (ValueUtils.isPgpSaveSdcard()) {
                FileUtils.saveImageByByteAndPath(picBytes, fileName);
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the saved file into picBytes, wraps it if enabled, and returns true only when the
     * resulting byte array is non-empty.
     */
    private boolean processPicture(String fileName, boolean savePgpOnly) {
        picBytes = FileUtils.imageToByte(fileName);

        if ((picBytes != null) && (picBytes.length > 0)) {
            buildPgpPicture(picBytes, fileName);
        }

        return !((picBytes == null) || (picBytes.length <= 0));
    }

    /**
     * Creates savePath when missing and writes picBytes, which may be the PGP data, to the fixed
     * picture name.
     */
    private void savePictureToFile() {
        // 将处理后的照片存在本地
        File savePicfile = new File(savePath);
        if (!savePicfile.exists()) {
            savePicfile.mkdirs();
        }
        FileUtils.saveImageByByteAndPath(picBytes, savePath + bestPicName);
    }

    /**
     * Empties both this activity's cache and the detector's buffer so that only frames taken with
     * the face in frame can be picked.
     */
    private void clearPictureCache() {
        pictureCache.clear();
        LiveDetector.clearBuffer();
    }

    /**
     * Default preview fills the screen width at a 3:4 ratio below the title bar, and the default
     * face limit is a square inset by a tenth of the width and height.
     */
    private void layoutPreview() {
        if (previewRect == null) {
            int width = ScreenUtils.getScreenWidth(GarraDorActivity.this);
            // For a 1080 pixel wide screen the preview is 1080 * 640 / 480 = 1440 pixels high,
            // which matches the 640 by 480 camera frames turned upright.
            int height = width * 640 / 480;
            int barHeight = findViewById(R.id.htjc_bar_content).getLayoutParams().height;
            previewRect = new Rect(0, barHeight, width, height + barHeight);
        }
        if (faceLimitRect == null) {
            // For 1080 by 2340 with a 150 pixel bar, the face square runs from 108 to 972
            // horizontally and from 384 to 1248 vertically, 864 pixels on each side.
            faceLimitRect = new Rect(ScreenUtils.getScreenWidth(GarraDorActivity.this) / 10, previewRect.top
                    + ScreenUtils.getScreenHeight(GarraDorActivity.this) / 10, ScreenUtils.getScreenWidth
                    (GarraDorActivity.this) / 10 + ScreenUtils.getScreenWidth(GarraDorActivity.this) / 5 * 4,
                    previewRect.top + ScreenUtils.getScreenHeight(GarraDorActivity.this) / 10
                            + ScreenUtils.getScreenWidth(GarraDorActivity.this) / 5 * 4);
        }
        // Called again from onConfigurationChanged; since the rectangles are already set, only the
        // view's margins and size are applied again.
        previewView = findViewById(FileUtils.getResIdByTypeAndName(this, "id", "htjc_sfv_preview"));
        FrameLayout.LayoutParams pLP = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        pLP.leftMargin = previewRect.left;
        pLP.topMargin = previewRect.top;
        pLP.width = previewRect.width();
        pLP.height = previewRect.height();
        previewView.setLayoutParams(pLP);
    }

    protected void hideSucceedView() {
        succeedView.setVisibility(View.GONE);
    }

    /**
     * Starts a thread that counts from 0 to 1001 with progressDelay milliseconds between steps, so
     * with a delay of 10 ms an action times out after about 10 seconds.
     */
    private void startProgress() {
        isWaitingAction = true;
        progress = 0;
        // The per-action time from ValueUtils is used as the sleep per step, not as the total
        // time.
        progressDelay = getSingleActionTime();
        progressBar.setProgress(0);
        progressBar.setMaxProgress(1000);
        progressThread = new Thread() {
            public void run() {
                // Progress values go from 1 to 1001 while the bar maximum is 1000.
                while (isProgressRunning) {
                    if (progress <= 1000) {
                        progress += 1;
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                    } else {
                        continue;
                    }
                    if (progressThread != null) {
                        try {
                            sleep(progressDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // At 1001 the run fails with -1006 only while the delay is still non-zero and
                    // the action has not passed, which is how resetProgress cancels the timeout.
                    if (progress == 1001) {
                        if (progressDelay != 0 && isWaitingAction) {
                            resultCode = "-1006";
                            LogUtil.i(tag, "showProgressbar(), mRezion = " + resultCode);
                            postFail();
                            isFinished = true;
                        }
                        stopProgress();
                        return;
                    }
                }
            }
        };
        // The flag must be set before start, otherwise the loop would exit at once.
        isProgressRunning = true;
        progressThread.start();
    }

    private void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new CountdownTimer(60000, 1000);
        }
        countdownTimer.start();
    }

    /**
     * The guide finished in time, so the 60 second countdown is cancelled before the first action
     * starts.
     */
    private void restartGuide() {
        cancelCountdown();
        finishGuide();
    }

    /**
     * Posts navigateToSuccess to the main thread; with no handler nothing happens.
     */
    private void postSuccess() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigateToSuccess();
                }
            });
        }
    }

    /**
     * Sets the field to null so startCountdown has to create a new timer.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void showSucceedAnim() {
        succeedView.setVisibility(View.VISIBLE);
        // The success image's background must be an animation list.
        AnimationDrawable animationDrawable = (AnimationDrawable) succeedView.getBackground();
        animationDrawable.start();
    }

    /**
     * 显示活动失败原因
     */
    private void navigateToFail() {

        Log.i(tag, "toFail()");
        // The failure bundle carries no picture, check_pass false, the last move letter and the
        // result code.
        Bundle resultBundle = new Bundle();
        resultBundle.putByteArray("pic_result", null);
        resultBundle.putBoolean("check_pass", false);
        resultBundle.putString("mMove", moveCode);
        resultBundle.putString("mRezion", resultCode);

        // The failure screen is looked up by name; when the class exists it is started, otherwise
        // the bundle goes back to the caller as a RESULT_OK result.
        ClassLoader loader = GarraDorActivity.class.getClassLoader();
        Intent intent = null;
        try {
            Class<?> activityClass = loader.loadClass("com.garrador.FailActivity");
            intent = new Intent(GarraDorActivity.this, activityClass);
            intent.putExtra("result", resultBundle);
            startActivity(intent);
            LogUtil.i(tag, "toFail() mRezion = " + resultCode);
        } catch (ClassNotFoundException e) {
            intent = new Intent();
            intent.putExtra("result", resultBundle);
            setResult(RESULT_OK, intent);
            LogUtil.i(tag, "toFail()_RESULT_OK mRezion = " + resultCode);
        }
        // Files under savePath are deleted before this activity finishes, whichever path was
        // taken.
        FileUtils.deleteFile(savePath, null);
        finish();
    }

    private int getSingleActionTime() {
        // Read on each prompt, so a new value takes effect on the next action.
        return ValueUtils.getSingleActionDetectTime();
    }

    // 显示活动成功
    private void navigateToSuccess() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("check_pass", true);
        // Success returns the picture as bytes in pic_result; the files under savePath are deleted
        // below once the bytes are in the bundle.
        bundle.putByteArray("pic_result", picBytes);
        LogUtil.i(tag, "toSuccess(), picbyte = " + picBytes.length);

        ClassLoader loader = GarraDorActivity.class.getClassLoader();
        Intent intent = null;
        try {
            // Same lookup as the failure path: a success screen if the class exists, otherwise a
            // RESULT_OK result carrying the bundle.
            Class<?> activityClass = loader.loadClass("com.garrador.SuccessActivity");
            intent = new Intent(GarraDorActivity.this, activityClass);
            intent.putExtra("result", bundle);
            startActivity(intent);
            LogUtil.i(tag, "toSuccess() mRezion = " + resultCode);
        } catch (ClassNotFoundException e) {
            intent = new Intent();
            intent.putExtra("result", bundle);
            setResult(RESULT_OK, intent);
            LogUtil.i(tag, "toSuccess()_RESULT_OK mRezion = " + resultCode);
        }
        FileUtils.deleteFile(savePath, null);
        finish();
    }

    /**
     * During the guide each out-of-frame report adds to noFaceCount; after guideFinished it only
     * hides the tip.
     */
    private void onNoFaceDetected() {

        if (tipLayout != null) {
            tipLayout.setVisibility(View.GONE);
        }

        if (!guideFinished) {
            noFaceCount += 1;
            // 人脸不在人脸区域，引导动画
            if (noFaceCount == 30) {
                // Exactly the 30th report plays the hint and starts the guide animation, so the
                // hint is given once per run.
                if (detectView != null) {
                    detectView.play(10, 2);
                    isHintShown = true;
                    isFaceIn = false;
                }
                guideAnim.start();

            }
            // Frames cached before the face left the frame are discarded.
            clearPictureCache();
        }
    }

    private void hideTipLayout() {
        if (tipLayout != null) {
            tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tip area with the dark-light message; the same area is hidden by the face-in and
     * out-of-frame listeners.
     */
    private void showDarkTip() {
        if (tipLayout != null) {
            tipLayout.setVisibility(View.VISIBLE);
        }
        if (tipText != null) {
            tipText.setText(getResources().getString(FileUtils.getResIdByTypeAndName(this,
                    "string", "htjc_guide_remind_dark")));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(tag, "newConfig.screenHeightDp:"
                + newConfig.screenHeightDp + ", newConfig.screenWidthDp:" + newConfig.screenWidthDp);
        LogUtil.i(tag, "screenHeight:"
                + ScreenUtils.getScreenWidth(this) +
                ", screenWidth:" + ScreenUtils.getScreenHeight(this));

        // A height-to-width ratio above 2 counts as the tall layout, so 800 by 360 dp (2.22) is
        // tall and 640 by 360 dp (1.78) is not.
        boolean isFold = newConfig.screenHeightDp * 1.0f / newConfig.screenWidthDp > 2.0f;

        // adjustBarForNotch moves the bar only when the tall state changes, then the preview is
        // placed again below it.
        adjustBarForNotch(isFold);

        layoutPreview();

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Full screen hides the status bar, so the title bar and preview positions are measured
        // from the top of the display.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(FileUtils.getResIdByTypeAndName(this, "layout",
                "htjc_activity_garrador"));
        // Must be read before onResume sets full brightness, or the value to restore would be
        // lost.
        originalBrightness = getBrightness(this);
        handler = new Handler();
        FileUtils.init(this);
        LogUtil.init(this, 0);

        // Default folder for saved pictures; savePicture resets the field after each attempt.
        savePath = getCacheDir().getPath() + "/facelive/";
        // Options must be applied before initDetection and initViews, which read the action list
        // and the preview and face rectangles.
        applyConfig(getIntent().getBundleExtra("comprehensive_set"));

        // Detection is set up before the views because registerCallbacks needs the detectView
        // created there.
        initDetection();
        initViews();
        // Listeners are added after the views exist, since they use tipLayout, guideAnim and the
        // progress bar.
        setDetectCallbacks(false);
        // The countdown starts right away and limits the guide phase to 60 seconds.
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(tag, "onDestory execute");
        // Detaches the view callbacks and deletes the cache folder; the camera and the detector
        // were already released in onPause.
        releaseDetectView();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks the run finished so onPause does not report -2 when the user backs out with the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.i(tag, "onBackClick");
            isFinished = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.i(tag, "onPause execute");
        // The camera and brightness are released or restored on every pause, and the run cannot
        // continue afterwards.
        CameraUtils.releaseCamera();
        setBrightness(this, originalBrightness);

        isStopped = true;
        isPaused = true;
        releaseResources();
        // A pause that is not already part of a result, such as leaving the app, ends the run with
        // result code -2.
        if (!isFinished) {
            isFinished = true;
            this.setResult(-2, null);
            this.finish();
            Log.i(tag, "onPause execute finish");
        }
        System.gc();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames 1 to 9 are dropped, so processing starts with the 10th frame.
        this.frameCount++;
        //丢弃前9帧图片

        if (this.isStopped || this.isPaused || this.frameCount<10) {
            return;
        }

        // Mirrors the 640 by 480 YUV frame in place, using the rotation found for the camera,
        // before any detection sees it.
        UvcInputAPI.UVCYuvSPMirror(640, 480, data, this.dataRotation, 1);
        try {
            // Before the guide finishes, frames are only checked for a face; after it, they are
            // submitted to LiveDetector until all actions pass.
            if (this.guideFinished) {
                // 动作检测阶段提交每帧图片，注视动作时隔帧检测人脸并缓存
                if ((!this.isAllPass) && (this.isCollecting)) {
                    // The next picture index is computed before submitting and stored afterwards,
                    // so the detector's counter rises by one for each submitted frame.
                    int currentFramePicId = LiveDetector.getPictureIndex() + 1;
                    LiveDetector.submitFrame(data, null);
                    // During gaze only odd picture indices run face detection, so every other
                    // frame is checked and cached; for example index 4 gives id 5, which is
                    // detected.
                    if ((this.currentAction == 0)
                            && (currentFramePicId % 2 == 1)) {
                        FaceDetect.FaceInfo facesInfo = LiveDetector
                                .detectFace(this.previewRect,
                                        this.faceLimitRect, data, false);
                        if (facesInfo != null) {
                            this.pictureCache.put(
                                    new FacePicture(facesInfo), data);
                        }
                    }

                    LiveDetector.setPictureIndex(currentFramePicId);
                }
            } else {
                // 引导阶段的采集图片
                FaceDetect.FaceInfo gazeFacesInfo = LiveDetector
                        .detectFace(this.previewRect,
                                this.faceLimitRect, data, true);
                // Guide-phase frames with a face are cached only when there is no gaze action in
                // the list.
                if ((gazeFacesInfo != null) && (this.isGazeEnabled)) {
                    this.pictureCache.put(
                            new FacePicture(gazeFacesInfo), data);
                }
            }
        } catch (Exception e) {
            // Any exception shows its message and pauses processing, so all following frames are
            // ignored until the activity is left.
            Toast.makeText(GarraDorActivity.this, e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            this.isPaused = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(tag, "onResume execute");
        // Full brightness while the check is visible; onPause puts the old value back.
        setBrightness(this, 1.0f); // [0,1]
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {

        LogUtil.i(tag, "surfaceChanged: width = " + width + " height = " + height);
        // The FileUtils save counters are reset whenever the surface changes size or format.
        FileUtils.setmSaveBitmapIndex(0);
        FileUtils.setTmpIndex(0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(tag, "surfaceCreated");
        // A negative id means no camera could be opened, which ends the run with -1014.
        int cameraId = CameraUtils.openCamera(this, false);
        if (cameraId < 0) {
            resultCode = "-1014";
            postFail();
            isFinished = true;
            return;
        }
        // The rotation must be known before preview starts, since the first processed frame uses
        // it.
        dataRotation = CameraUtils.getDataRotation(this, cameraId);
        CameraUtils.startPreview(this, holder);
        Log.i(tag, "dataRotation = " + dataRotation + ", cameraId = "
                + cameraId);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(tag, "surfaceDestroyed");
        // Stops keeping the screen on and detaches the callback before the camera is released, so
        // a destroyed surface is never used again.
        holder.setKeepScreenOn(false);
        holder.removeCallback(this);
        CameraUtils.releaseCamera();
    }

}
