/*
 * Runs an ID-card scan session that several screens can share. The constructor loads the default
 * tips. The setters set the album and take buttons, tips, timeout and occlusion check. init()
 * builds the custom overlay, and start() picks the card side, animates the scan line and passes
 * the overlay to the IDCardManager singleton. Recognition events come back through the inner
 * CustomViewEvent, which checks the side and occlusion before passing the result to the
 * ScannerEventListener. A runnable on the shared ThinkiveInitializer handler shows a timeout
 * notice; setUseAlbum and setUseTake must come before init(), and init() before start().
 */
package com.jalvirex.mobile.account.idscaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.jalvirex.fxc.open.base.common.Common;
import com.jalvirex.fxc.open.base.tools.AbsPermissionCallback;
import com.jalvirex.fxc.open.base.tools.PermissionTools;
import com.jalvirex.fxc.open.base.tools.ResourceUtil;

import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;
import dalravex.idcard.ViewEvent;

import java.util.List;

/**
 * 身份证扫描多场景共用类
 */

public class IDScannerHolder {

    /**
     * Thirty seconds in milliseconds; it stays the timeout unless setTimeout is given a value
     * above fifteen seconds.
     */
    public static final long DEFAULT_TIMEOUT = 30 * 1000L;

    /**
     * 页面控件
     */
    //结果反馈监听器
    private ScannerEventListener viewEvent;
    /**
     * Inflated by init(); every overlay view below is found inside it, and openScanner hands it to
     * IDCardManager.setView.
     */
    private View customView;                    //自定义视图，用于设置到扫描库
    private TextView tvTopTips;
    private TextView tvNotice;
    private ImageView scannerFrame;
    private View scanLine;
    private View back;
    private View take;
    private View btnAlbum;
    /**
     * Looked up only when the first timeout fires, so it is null until then; removeTimeoutTask
     * checks for that before hiding it.
     */
    private View timeoutNotice;

    //启动配置参数
    private Activity activity;
    //是否使用扫描库的选择相册功能
    private boolean useAlbum;
    //是否使用证件拍照
    private boolean useTake;
    //扫描顶部提示信息
    private String topTips;
    //扫描底部提示信息
    private String bottomTips;
    //扫描超时时间，超时后显示超时提示
    private long timeout = DEFAULT_TIMEOUT;
    //是否启用完整性（遮挡）检测，默认不启用
    private boolean enableCheckComplete = false;
    /**
     * Read from resources in the constructor; start() uses these when the caller set no tips of
     * its own.
     */
    private String defFrontIDTopTips;
    private String defFrontIDBottomTips;
    private String defBackIDTopTips;
    private String defBackIDBottomTips;
    /**
     * 流程状态
     */
    private boolean isStop;
    /**
     * Neither this flag nor isStop is ever reset here, so stop() and release() each do their work
     * at most once per holder.
     */
    private boolean isRelease;
    /**
     * True while the front side is scanned; start() picks that side's tips and frame from it.
     */
    private boolean isFront;

    /**
     * The activity must be non-null, because its resources are read right away for the four
     * default tips.
     */
    public IDScannerHolder(Activity activity) {
        this.activity = activity;
        defFrontIDTopTips = activity.getResources().getString(R.string.fxc_id_front_toptips);
        defFrontIDBottomTips = activity.getResources().getString(R.string.fxc_id_front_bottomtips);
        defBackIDTopTips = activity.getResources().getString(R.string.fxc_id_back_toptips);
        defBackIDBottomTips = activity.getResources().getString(R.string.fxc_id_back_bottomtips);
    }

    /**
     * 结果回调接口
     *
     * @param viewEvent
     */
    public void setViewEvent(ScannerEventListener viewEvent) {
        this.viewEvent = viewEvent;
    }

    /**
     * 是否使能 相册导入
     *
     * @return
     */
    public boolean isUseAlbum() {
        return useAlbum;
    }

    /**
     * 是否使能 相册导入
     *
     * @param useAlbum
     */
    public void setUseAlbum(boolean useAlbum) {
        this.useAlbum = useAlbum;
    }

    /**
     * 是否使能 证件拍照
     *
     * @return
     */
    public boolean isUseTake() {
        return useTake;
    }

    /**
     * 是否使能 证件拍照
     *
     * @param useTake
     */
    public void setUseTake(boolean useTake) {
        this.useTake = useTake;
    }

    /**
     * 扫描窗口顶部提示
     *
     * @param topTips
     */
    public void setTopTips(String topTips) {
        this.topTips = topTips;
    }

    /**
     * 扫描窗口底部提示
     *
     * @param bottomTips
     */
    public void setBottomTips(String bottomTips) {
        this.bottomTips = bottomTips;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * 设置启动超时时间，仅接受大于15秒的值
     *
     * @param timeout
     */
    public void setTimeout(long timeout) {
        // The check is strict: setTimeout(10000) and setTimeout(15000) are ignored and keep the
        // previous value, while setTimeout(20000) is applied.
        if (timeout > 15 * 1000L)
            this.timeout = timeout;
    }

    /**
     * 是否使能 完整性（遮挡）检测
     *
     * @param enableCheckComplete
     */
    public void setCheckComplete(boolean enableCheckComplete) {
        this.enableCheckComplete = enableCheckComplete;
    }

    /**
     * start() dereferences tvTopTips, scannerFrame and scanLine, which are only set here, so
     * init() must run first.
     */
    public void init() {
        initScannerView();
        initThemeColor();
    }

    public void start(boolean isFront) {
        this.isFront = isFront;
        // An unset top tip falls back to this side's default without storing it, so a later
        // start() for the other side shows that side's own.
        String topTips = this.topTips;
        if (topTips == null)
            topTips = isFront ? defFrontIDTopTips : defBackIDTopTips;
        if (bottomTips == null)
            bottomTips = isFront ? defFrontIDBottomTips : defBackIDBottomTips;
        tvTopTips.setText(topTips);
        scannerFrame.setImageResource(isFront ? R.drawable.fxc_kh_new_photograph_main_bg : R.drawable.fxc_kh_new_photograph_emblem_bg);
        // The scan animation waits for layout because createScanAnim reads the frame's window
        // position and right edge, which are zero before layout. The listener removes itself, so
        // it runs once per start() call.
        scanLine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scanLine.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
                // A second start() finds the animation from an earlier call still on the line; it
                // is cancelled and reset so it runs again from its start rather than being built
                // anew.
                Animation anim = scanLine.getAnimation();
                if (anim != null) {
                    anim.cancel();
                    anim.reset();
                } else {
                    anim = createScanAnim();
                    scanLine.setAnimation(anim);
                }
                anim.startNow();
            }
        });
        // openScanner also arms the timeout, so the countdown starts once recognition is launched.
        openScanner(customView, isFront);
    }

    private void initScannerView() {
        customView = View.inflate(activity, R.layout.fxc_kh_id_scan_customview, null);
        back = customView.findViewById(R.id.btn_back_id);
        take = customView.findViewById(R.id.btn_take_id);
        scannerFrame = customView.findViewById(R.id.fxc_kh_photograph_main_bg);
        tvTopTips = customView.findViewById(R.id.tips1);
        btnAlbum = customView.findViewById(R.id.btn_album_id);
        tvNotice = customView.findViewById(R.id.tv_notice);
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The album needs the scanner's camera activity; if IDCardManager has none, the
                // click does nothing. While the storage permission prompt is up the timeout is
                // paused. On grant, the camera is closed and the listener told; on denial or the
                // negative button, the timer is rearmed.
                final Activity cameraActivity = IDCardManager.getInstance().getActivity();
                if (cameraActivity != null) {
                    onPause();
                    PermissionTools.showPermissionDescription(cameraActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new AbsPermissionCallback(cameraActivity, ResourceUtil.getString(cameraActivity, "TK_PERMISSION_DENIED_60014")) {
                        @Override
                        public void onGrant() {
                            cameraActivity.finish();
                            if (viewEvent != null) {
                                viewEvent.onSwitchAlbum(view);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            super.onDenied(permissions);
                            IDScannerHolder.this.onResume();
                        }
                    }, new PermissionTools.PermissionDialogListener() {
                        @Override
                        public void onClickPositive(List<String> list) {
                        }

                        @Override
                        public void onClickNegative(List<String> permissions) {
                            IDScannerHolder.this.onResume();
                        }
                    });
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the back click does nothing at all, not even pausing the
                // timer.
                if (viewEvent != null) {
                    viewEvent.onBack(view);
                    onPause();
                }
            }
        });

        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch2Take(view);
            }
        });
        // Visibility is read from useAlbum and useTake only here, so changing them after init()
        // does not change the overlay.
        btnAlbum.setVisibility(useAlbum ? View.VISIBLE : View.GONE);
        customView.findViewById(R.id.tv_album).setVisibility(useAlbum ? View.VISIBLE : View.GONE);
        customView.findViewById(R.id.take_mode_layout).setVisibility(useTake ? View.VISIBLE : View.GONE);
        scanLine = customView.findViewById(R.id.scanline);
    }

    /**
     * The order is: close the camera activity, cancel the timeout, then tell the listener, which
     * may open its own take screen.
     */
    private void switch2Take(View view) {
        finishExActivity();
        onPause();
        if (viewEvent != null) {
            viewEvent.onSwitchTake(view);
        }
    }

    public void finishExActivity() {
        Activity activity = IDCardManager.getInstance().getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The translation spans the frame's width in window coordinates. Example: frame at window x 40
     * with getRight() 680 gives fromX 40 and toX 40 + 680 - 10 = 710, one pass every 3 seconds,
     * repeated forever.
     */
    private Animation createScanAnim() {
        int[] location = new int[2];
        scannerFrame.getLocationInWindow(location);
        float fromX = location[0];
        float toX = location[0] + scannerFrame.getRight() - 10;
        Animation anim = new TranslateAnimation(fromX, toX, 0, 0);
        anim.setDuration(3000);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * 初始化主题颜色
     */
    private void initThemeColor() {
    }


    /**
     * 开始识别
     *
     * @param customView 自定义控件
     */
    public void openScanner(View customView, boolean isFront) {
        // The engine, overlay view, scan-line drawable and scan mode are all set on the singletons
        // before recognizeWithSide starts. Each call passes a fresh CustomViewEvent.
        EngineManager.getInstance().initEngine(activity);
        IDCardManager.getInstance().setView(customView);
        IDCardManager.getInstance().setScanLine(activity.getResources(), R.drawable.fxc_kh_idscaner_scanline);
        IDCardManager.getInstance().setScanMode(2, 30);

        IDCardManager.getInstance().recognizeWithSide(new CustomViewEvent(), activity, isFront);
        postDelayedTimeout();
    }

    private void postDelayedTimeout() {
        // Clearing first keeps at most one pending timeout, and each rearm restarts the full
        // period.
        removeTimeoutTask();
        ThinkiveInitializer.getInstance().getHandler().postDelayed(showTimeoutTask, timeout);
    }

    private void removeTimeoutTask() {
        if (timeoutNotice != null) {
            timeoutNotice.setVisibility(View.GONE);
        }
        // Hiding the notice as well means resuming or choosing to continue clears a notice already
        // shown.
        ThinkiveInitializer.getInstance().getHandler().removeCallbacks(showTimeoutTask);
    }

    /**
     * Only the timeout timer is touched here; recognition itself keeps running.
     */
    public void onResume() {
        postDelayedTimeout();
    }

    public void onPause() {
        removeTimeoutTask();
    }

    private void showTimeoutDialog() {
        // The buttons' listeners are attached only on the first timeout. "Continue scan" rearms
        // the timer, which also hides the notice through removeTimeoutTask; "continue to take"
        // hides it and switches to the take flow.
        if (timeoutNotice == null) {
            timeoutNotice = customView.findViewById(R.id.timeout_notice);
            View continueScan = customView.findViewById(R.id.continue_scan);
            View continueToTake = customView.findViewById(R.id.continue_to_take);
            continueScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postDelayedTimeout();
                }
            });
            continueToTake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeoutNotice.setVisibility(View.GONE);
                    switch2Take(v);
                }
            });
        }
        timeoutNotice.setVisibility(View.VISIBLE);
    }

    private Runnable showTimeoutTask = new Runnable() {
        @Override
        public void run() {
            showTimeoutDialog();
        }
    };

    /**
     * Only recognition and the timer stop here; the engine is freed by release(), which has its
     * own guard flag.
     */
    public void stop() {
        if (!isStop) {
            IDCardManager.getInstance().stopRecognize();
            removeTimeoutTask();
            isStop = true;
        }
    }

    /**
     * Finishes the engine and cancels the timer; this does not stop recognition, which is stop()'s
     * job.
     */
    public void release() {
        if (!isRelease) {
            EngineManager.getInstance().finishEngine();
            removeTimeoutTask();
            isRelease = true;
        }
    }

    /**
     * Posted by errorTips to hide the notice after its delay.
     */
    private Runnable noticeTask = new Runnable() {
        @Override
        public void run() {
            tvNotice.setVisibility(View.GONE);
        }
    };

    public void alertNotCameraUnSupport(Context activity, DialogInterface.OnCancelListener
            cancelListener) {
        // The dialog is not cancelable by back or an outside tap, so the confirm button is the
        // only way out. Its cancel() fires cancelListener, which lets the caller react to the
        // dismissal.
        new AlertDialog.Builder(activity).setTitle("提示")
                .setMessage("系统检测到您的手机摄像头不支持或被其他应用占用，请先检查或确认关闭相关应用后再重新尝试。")
                .setCancelable(false)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }

    private void errorTips(String tips) {
        if (tvNotice != null) {
            // Dropping the pending hide first gives each error the full 1.5 seconds: a second
            // error 1.0 s after the first stays visible until 2.5 s.
            tvNotice.removeCallbacks(noticeTask);
            tvNotice.setText(tips);
            tvNotice.setVisibility(View.VISIBLE);
            tvNotice.postDelayed(noticeTask, 1500);
        }
    }

    //自定义的ViewEvent，用于监听扫描库事件并转发给结果回调
    public class CustomViewEvent implements ViewEvent {

        @Override
        public void onLightChanged(float lightValue) {
        }

        @Override
        public void onCardDetected(Parcelable idcard) {
            // Casting null yields null, so the check below still applies; any other Parcelable
            // type would throw ClassCastException here.
            EXIDCardResult idr = (EXIDCardResult) idcard;
            if (idr != null) {
                // Only an accepted card (1) closes the camera activity; -2 and -3 leave it open so
                // scanning continues.
                byte errorType = handleResult(idr);
                if (1 == errorType) {
                    // 识别成功，关闭扫描界面
                    finishExActivity();
                }
            } else {
                Common.tips(activity, "识别失败");
            }
        }

        /**
         * Returns 1 when the card is accepted, -2 for the wrong side (front expects type 1, back
         * expects type 2), or -3 when occlusion checking is on and isComplete is 1. The side is
         * checked before occlusion. Each tip is posted to the UI thread because errorTips changes
         * views.
         */
        private byte handleResult(EXIDCardResult idcard) {
            Log.e("IDScannerHolder", "handleResult orientation imgType：" + isFront + ", isComplete:" + idcard.isComplete);
            if (!isFront && idcard.type != 2) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorTips("请扫描身份证国徽面");
                    }
                });
                return -2;
            }
            if (isFront && idcard.type != 1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorTips("请扫描身份证人像面");
                    }
                });
                return -2;
            }
            if (enableCheckComplete && idcard.isComplete == 1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorTips("检测到身份证图像有遮挡");
                    }
                });
                //开启完整性校验时，图像有遮挡则提示并继续扫描
                return -3;
            }

            // The method returns 1 even when no listener is set, so the camera activity is still
            // closed.
            if (viewEvent != null) {
                viewEvent.onResult(idcard);
                onPause();
            }
            return 1;
        }

        @Override
        public void onPauseRecognize() {
        }

        @Override
        public void onCameraDenied() {
            alertNotCameraUnSupport(activity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // This calls CustomViewEvent.onBack, so closing the camera dialog is reported
                    // like a back press.
                    onBack();
                }
            });
        }

        @Override
        public void onTimeOut() {
            // This is the library's own timeout event, separate from the holder's timeout notice;
            // it reports failure and then goes back.
            Common.tips(activity, "识别失败");
            onBack();
        }

        @Override
        public void onBack() {
            if (viewEvent != null) {
                // There is no clicked view for a back event from the library, so the listener
                // receives null.
                viewEvent.onBack(null);
                onPause();
            }
        }

        @Override
        public void onRecoErrorWithWrongSide() {
            // Shows the same side tips as handleResult's side check, chosen by the side this
            // holder is scanning.
            if (!isFront) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorTips("请扫描身份证国徽面");
                    }
                });
            }
            if (isFront) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorTips("请扫描身份证人像面");
                    }
                });
            }
        }

        @Override
        public void refreshScanViewByRecoContnueWithSide(boolean isFront) {
        }

    }

    /**
     * 扫描事件回调接口
     */
    public static interface ScannerEventListener {

        /**
         * 证件识别结果回调
         *
         * @param result
         */
        void onResult(EXIDCardResult result);

        /**
         * 点击切换相册
         *
         * @param v
         */
        void onSwitchAlbum(View v);

        /**
         * 点击切换证件拍照
         *
         * @param v
         */
        void onSwitchTake(View v);

        /**
         * 点击扫描取消按钮
         *
         * @param v
         */
        void onBack(View v);

    }

}
