/*
 * Central singleton for bank-card recognition: it holds scan settings, starts CardRecoActivity for
 * camera scanning, relays results and view events to caller callbacks, and wraps native calls for
 * still-photo recognition, bank lookup and version data. Callers set options through the public
 * setters and then call one of the recognize overloads. Whether a custom view was passed to
 * setView decides which setters take effect and which overload may run. The package-private
 * getters expose the settings back to the scanning code. setStatus and setCardInfo store a result,
 * and callBackData or callBackDataCustom hand it to the registered callback or listeners.
 */
package dalravex.bankcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import dalravex.utils.LogUtils;

/**
 * Reached only through getInstance, because the constructor is private, so every caller shares one
 * set of settings and one in-flight scan state.
 */
public class BankManager {
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 4;
    private static final String TAG = "BankManager";
    /************************数据实例**************************/
    private ViewEvent mViewEvent;
    /**
     * A non-null value marks fold mode (see isFold); only one of mViewEvent and fViewEvent is
     * expected to drive getRectByOrientation, which checks mViewEvent first.
     */
    private ViewEventFold fViewEvent = null;
    private View mView = null;
    private EXBankCardInfo manageCardInfo;
    /**
     * Result of the last hardwareSupportCheck, refreshed by each recognize call.
     */
    private boolean bCamera = false;
    private Handler recoHandler;
    private boolean hasBackIcon = false;
    private Bitmap backIcon = null;
    private boolean hasPhotoIcon = false;
    private Bitmap photoIcon = null;
    private boolean hasFlashIcon = false;
    private Bitmap flashIcon = null;
    private Bitmap flashOnIcon = null;
    /**
     * True after a result is delivered through callBackDataCustom or after
     * pauseRecognizeWithStopStream; stopRecognize and continueRecognize set it back to false.
     */
    private boolean Pause = false;
    private boolean stopStream = false;
    private boolean statusLightMode = false;
    private boolean showStatusBar = false;
    private boolean useLog = false;
    private boolean photoRecUseOriginalImg = false;
    private supportOrientations supportOrientation = supportOrientations.allSupport;
    /**
     * Milliseconds; the 10000 default is ignored until setTimeOut also sets useTimeOut.
     */
    private long timeOut = 10000;
    private boolean useTimeOut = false;
    private boolean autoFlash = true;
    private boolean isBitmapZip = true;
    /**
     * Mirrors whether mView is non-null; setView is the only place that changes it.
     */
    private boolean useView = false;
    private int scanFrameColor = 0xff1a6cc7;
    private int scanTipColor = 0xff1a6cc7;
    private String scanTipText = "请将扫描线对准银行卡号";
    private int laserColor = 0xff1a6cc7;
    private boolean showLogo = true;
    private boolean showPhoto = true;
    private boolean strictModeFocus = true;
    private DataCallBack mDataCallBack;
    private boolean bFilt = false;
    /**
     * Result code consumed by callBackData: -2 and -1 are failures, 0 is success, 1 is cancel, and
     * -1 is also the idle value it resets to.
     */
    private int status = -1;

    private String packageName = null;
    private PhotoCallBack photoCallBack = null;
    /**
     * Weak, so holding the scanning activity in this long-lived singleton does not keep that
     * activity from being garbage collected.
     */
    private WeakReference<CardRecoActivity> weakReference;


    private BankManager() {
    }


    public Context getAppContext() {
        return appContext;
    }

    boolean isShowStatusBar() {
        return showStatusBar;
    }

    boolean isStatusLightMode() {
        return statusLightMode;
    }

    boolean isUseLog() {
        return useLog;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    boolean isStopStream() {
        return stopStream;
    }

    boolean isPause() {
        return Pause;
    }

    boolean isHasFlashIcon() {
        return hasFlashIcon;
    }

    Bitmap getFlashIcon() {
        return flashIcon;
    }

    Bitmap getFlashOnIcon() {
        return flashOnIcon;
    }

    boolean isHasPhotoIcon() {
        return hasPhotoIcon;
    }

    Bitmap getPhotoIcon() {
        return photoIcon;
    }

    boolean isHasBackIcon() {
        return hasBackIcon;
    }

    Bitmap getBackIcon() {
        return backIcon;
    }

    boolean isbCamera() {
        return bCamera;
    }

    boolean isPhotoRecUseOriginalImg() {
        return photoRecUseOriginalImg;
    }

    /**
     * True once recognize was called with a ViewEventFold, until onBack clears the listener.
     */
    public boolean isFold() {
        return fViewEvent != null;
    }


    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE when LazyHolder is first loaded,
     * so the singleton is built once and safely across threads without locking.
     */
    public static BankManager getInstance() {
        return LazyHolder.INSTANCE;
    }


    /**
     * Forwards the timeout frame to the custom listeners only in custom-view mode; with the
     * default UI nothing is called here.
     */
    void onTimeOut(Bitmap b) {
        if (useView && mViewEvent != null) {
            mViewEvent.onTimeOut(b);
        }

        if (useView && fViewEvent != null) {
            fViewEvent.onTimeOut(b);
        }
    }

    long getTimeOut() {
        return timeOut;
    }

    boolean isUseTimeOut() {
        return useTimeOut;
    }

    boolean isAutoFlash() {
        return autoFlash;
    }

    boolean isBitmapZip() {
        return isBitmapZip;
    }

    public boolean IsStrictModeFocus() {
        return strictModeFocus;
    }

    public void setStrictModeFocus(boolean strictModeFocus) {
        this.strictModeFocus = strictModeFocus;
    }

    boolean isShowPhoto() {
        return showPhoto;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Probes the camera by opening it and writing its own parameters back. If Camera.open throws,
     * camera stays null and the result is false. If opening works but a later step throws, the
     * camera is still released and false is returned. On success the camera is released so the
     * scanning activity can open it again.
     */
    private boolean hardwareSupportCheck() {

        boolean isSupport = true;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);
            isSupport = true;
        } catch (Exception e) {
            isSupport = false;
        }
        if (camera == null)
            return false;
        camera.release();
        return isSupport;
    }

    int getLaserColor() {
        // Forces the alpha byte to fully opaque whatever the caller passed, e.g. 0x00123456
        // becomes 0xff123456; the scan tip and frame colors below do the same.
        return laserColor | 0xff000000;
    }


    String getScanTipText() {
        return scanTipText;
    }

    int getScanTipColor() {
        return scanTipColor | 0xff000000;
    }

    int getScanFrameColor() {
        return scanFrameColor | 0xff000000;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setCardInfo(EXBankCardInfo cardInfo) {
        manageCardInfo = cardInfo;
    }

    /**
     * Delivers a result to both custom listeners, passing the stored card info when b is true and
     * null when false, and marks recognition paused first.
     */
    void callBackDataCustom(boolean b) {
        Pause = true;
        if (mViewEvent != null) {
            if (b) {
                mViewEvent.onBankCardDetected(manageCardInfo);

            } else {
                mViewEvent.onBankCardDetected(null);
            }
        }

        if (fViewEvent != null) {
            if (b) {
                fViewEvent.onBankCardDetected(manageCardInfo);

            } else {
                fViewEvent.onBankCardDetected(null);
            }
        }
    }

    /**
     * Dispatches the stored status to the default-UI callback. The -2 failure sends the card
     * bitmap when present, -1 sends the full image, 0 sends the whole info, and 1 reports
     * cancellation. Any other status sends nothing.
     */
    void callBackData() {
        switch (status) {
            case -2:
                if (manageCardInfo.bitmap != null) {
                    if (mDataCallBack != null) {
                        mDataCallBack.onRecFailed(-2, manageCardInfo.bitmap);
                    }

                } else {
                    if (mDataCallBack != null) {
                        mDataCallBack.onRecFailed(-2, null);
                    }
                }
                break;

            case -1:
                if (mDataCallBack != null) {
                    mDataCallBack.onRecFailed(-1, manageCardInfo.fullImage);
                }
                break;
            case 0:
                if (mDataCallBack != null) {
                    mDataCallBack.onRecSuccess(0, manageCardInfo);
                }
                break;
            case 1: //主动取消

                if (mDataCallBack != null) {
                    mDataCallBack.onRecCanceled(1);
                }

                break;

        }
        // Resets the per-scan state afterwards, so a second call without a new setStatus and
        // setCardInfo finds no callback and status -1.
        manageCardInfo = null;
        mDataCallBack = null;
        setStatus(-1);
    }

    /**
     * Whenever isBate reports true, the logo is shown regardless of the showLogo setting.
     */
    boolean getLogo() {
        if (isBate()) {
            return true;
        }
        return showLogo;
    }

    boolean getFilt() {
        return bFilt;
    }

    View getView() {
        return mView;
    }

    /**
     * A null activity also clears recoHandler, which turns openPhoto, stopRecognize,
     * continueRecognize, pauseRecognizeWithStopStream and setFlash into no-ops.
     */
    void setActivity(CardRecoActivity cardRecoActivity) {
        weakReference = new WeakReference<CardRecoActivity>(cardRecoActivity);
        if (cardRecoActivity != null) {
            recoHandler = cardRecoActivity.getmHandler();
        } else {
            recoHandler = null;
        }
    }

    /**
     * Asks the active listener for the scan rectangle of an orientation, preferring mViewEvent
     * over fViewEvent. A null answer, or no listener at all, yields an empty Rect(0, 0, 0, 0)
     * instead of null, so callers never receive null.
     */
    Rect getRectByOrientation(int type) {
        if (mViewEvent != null) {
            if (mViewEvent.getRectByOrientation(type) == null) {
                DebugLog.e("getRectByOrientation orientation---" + type + "  此方向没有生成合适的rect");
                return new Rect(0, 0, 0, 0);
            } else {
                DebugLog.e("getRectByOrientation RECT=" + mViewEvent.getRectByOrientation(type));
                return mViewEvent.getRectByOrientation(type);
            }
        } else if (fViewEvent != null) {
            if (fViewEvent.getRectByOrientation(type) == null) {
                DebugLog.e("getRectByOrientation orientation---" + type + "  此方向没有生成合适的rect");
                return new Rect(0, 0, 0, 0);
            } else {
                DebugLog.e("getRectByOrientation RECT=" + fViewEvent.getRectByOrientation(type));
                return fViewEvent.getRectByOrientation(type);
            }
        } else {
            DebugLog.e("getRectByOrientation mViewEvent为空");
            return new Rect(0, 0, 0, 0);

        }
    }

    /**
     * Both listeners are told, unlike refresh, which only the fold listener receives.
     */
    void invalideView(int orientation) {
        if (mViewEvent != null) {
            mViewEvent.invalideView(orientation);
        }
        if (fViewEvent != null) {
            fViewEvent.invalideView(orientation);
        }
    }

    void refresh(int width, int height) {
        if (fViewEvent != null) {
            fViewEvent.refresh(width, height);
        }
    }

    supportOrientations getSupportOrientation() {
        return supportOrientation;
    }


    boolean isUseView() {
        return useView;
    }


    /**
     * Notifies and then drops both listeners, so isFold turns false and later forwarding calls
     * reach nobody until recognize is called again.
     */
    void onBack() {

        if (mViewEvent != null) {
            mViewEvent.onBack();
            mViewEvent=null;
        }
        if (fViewEvent != null) {
            fViewEvent.onBack();
            fViewEvent=null;
        }
    }

    void onLightChanged(float lightValue) {

        if (useView && mViewEvent != null) {
            mViewEvent.onLightChanged(lightValue);
        }

        if (useView && fViewEvent != null) {
            fViewEvent.onLightChanged(lightValue);
        }
    }


    /**
     * Ignored unless a custom view is set; setShowStatusBar follows the same rule, so setView must
     * come first.
     */
    public void setStatusLightMode(boolean statusLightMode) {
        if (!useView) {
            return;
        }
        this.statusLightMode = statusLightMode;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        if (!useView) {
            return;
        }
        this.showStatusBar = showStatusBar;
    }

    /**
     * Returns null in default-UI mode, before setActivity, or once the activity has been
     * collected.
     */
    public Activity getActivity() {
        if (!useView) {
            return null;
        }

        if (weakReference != null && weakReference.get() != null) {
            return weakReference.get();
        }

        return null;
    }

    /**
     * 打开相册
     */
    public void openPhoto() {
        // Control calls like this one need both custom-view mode and a handler from setActivity;
        // otherwise they return silently and send nothing.
        if (!useView) {
            return;
        }

        if (recoHandler == null) {
            return;
        }

        Message message = recoHandler.obtainMessage(1006);
        recoHandler.sendMessage(message);
    }


    /**
     * 停止识别
     */
    public void stopRecognize() {
        if (!useView) {
            return;
        }

        if (recoHandler == null) {
            return;
        }
        // Clears the paused flag before posting the stop request, so isPause reads false
        // afterwards.
        Pause = false;
        Message message = recoHandler.obtainMessage(1002);
        recoHandler.sendMessage(message);
    }


    /**
     * 继续识别
     */
    public void continueRecognize() {
        if (!useView) {
            return;
        }
        if (recoHandler == null) {
            return;
        }
        Pause = false;
        Message message = recoHandler.obtainMessage(1004);
        recoHandler.sendMessage(message);
    }

    /**
     * 暂停识别
     */
    public void pauseRecognizeWithStopStream(boolean stopstream) {
        if (!useView) {
            return;
        }
        if (recoHandler == null) {
            return;
        }
        // Sets the pause flag and the stop-stream choice before posting, so the handler can read
        // isPause and isStopStream when the message arrives.
        Pause = true;
        this.stopStream = stopstream;
        Message message = recoHandler.obtainMessage(1005);
        recoHandler.sendMessage(message);
    }


    public void setFlash(boolean status) {
        if (!useView) {
            return;
        }
        if (recoHandler == null) {
            return;
        }
        // The flag is autoboxed into the message's obj field for the handler to read.
        Message message = recoHandler.obtainMessage(1003, status);
        recoHandler.sendMessage(message);
    }


    /**
     * 无论在何种情况下都可以调用该函数，即调用该函数后，将使用不带默认UI的识别模式（即用户自定义View 或者无界面）
     *
     * @param v set view
     */
    public void setView(View v) {
        this.mView = v;
        if (v != null) {
            useView = true;
        } else {
            useView = false;
        }
    }

    /**
     * This and the icon, color, logo, photo, filter and tip setters below apply only in default-UI
     * mode, so calling them after setView with a non-null view has no effect.
     */
    public void setPhotoRecUseOriginalImg(boolean b) {
        if (!useView) {
            this.photoRecUseOriginalImg = b;
        }
    }

    public void setFlashIcon(Resources res, int flashOnResId, int flashResId) {
        if (!useView) {
            try {
                flashOnIcon = BitmapFactory.decodeResource(res, flashOnResId);
                flashIcon = BitmapFactory.decodeResource(res, flashResId);
                // The flash icon counts as set only when both bitmaps decoded; a decode that
                // throws leaves the flag false.
                if (flashIcon != null && flashOnIcon != null)
                    hasFlashIcon = true;
            } catch (Exception e) {
                hasFlashIcon = false;
            }
        }
    }

    public void setPhotoIcon(Resources res, int resId) {
        if (!useView) {

            try {
                photoIcon = BitmapFactory.decodeResource(res, resId);
                if (photoIcon != null)
                    hasPhotoIcon = true;
            } catch (Exception e) {
                hasPhotoIcon = false;
            }
        }
    }

    public void setBackIcon(Resources res, int resId) {
        if (!useView) {
            try {
                backIcon = BitmapFactory.decodeResource(res, resId);
                if (backIcon != null)
                    hasBackIcon = true;
            } catch (Exception e) {
                hasBackIcon = false;
            }
        }
    }

    public void setShowPhoto(boolean b) {
        if (!useView) {
            this.showPhoto = b;
        }
    }

    public void showLogo(boolean b) {
        if (!useView) {
            this.showLogo = b;
        }
    }

    /**
     * @param b 是否使用滤镜
     */
    public void bankFilt(boolean b) {
        if (!useView) {
            this.bFilt = b;
        }
    }

    /**
     * @param scanFrameColor 扫描框颜色（透明度为不透明）
     */
    public void setScanFrameColor(int scanFrameColor) {
        if (!useView) {
            this.scanFrameColor = scanFrameColor;
        }
    }

    /**
     * @param laserColor 激光线颜色 （透明度为不透明）
     */
    public void setLaserColor(int laserColor) {
        if (!useView) {
            this.laserColor = laserColor;
        }
    }


    /**
     * @param tipText 自定义提示
     */
    public void setScanTipText(String tipText) {
        if (!useView) {
            this.scanTipText = tipText;
        }
    }

    /**
     * @param scanTipColor 扫描提示字体颜色
     */
    public void setScanTipColor(int scanTipColor) {
        if (!useView) {
            this.scanTipColor = scanTipColor;
        }
    }


    /**
     * @param autoFlash 是否自动设置闪光灯模式
     */
    public void setAutoFlash(boolean autoFlash) {
        this.autoFlash = autoFlash;
    }

    public void setBitmapZip(boolean bz) {
        this.isBitmapZip = bz;
    }


    /**
     * @param timeout 扫描超时多久触发回调
     */
    public void setTimeOut(long timeout) {
        // Enabling is a side effect of any call; no method here sets useTimeOut back to false.
        this.useTimeOut = true;
        this.timeOut = timeout;
    }


    /**
     * @param bitmap 拍照识别
     */
    public void recPhoto(Bitmap bitmap, PhotoCallBack callBack, Context context) {

        // Runs recognition on the calling thread and reports through the callback; success is
        // judged only by a non-null card number.
        if (callBack == null) {
            DebugLog.e("无callBack");
            return;
        }

        BankPhoto photo = new BankPhoto(context);
        EXBankCardInfo result = photo.photoRec(bitmap);

        if (result.strNumbers != null) {
            callBack.onPhotoRecSuccess(result);
        } else {
            callBack.onPhotoRecFailed(bitmap);
        }
    }


    /**
     * Same as recPhoto but recognition runs on a new thread and the result is posted back to the
     * UI thread. Context must therefore be an Activity, because it is cast to one for
     * runOnUiThread.
     */
    public void recPhotoAsync(final Bitmap bitmap, final PhotoCallBack callBack, final Context context) {

        if (callBack == null) {
            DebugLog.e("无callBack");
            return;
        }

        this.photoCallBack = callBack;

        new Thread() {
            @Override
            public void run() {
                final BankPhoto photo = new BankPhoto(context);
                final EXBankCardInfo result = photo.photoRec(bitmap);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.strNumbers == null) {
                            callBack.onPhotoRecFailed(bitmap);
                        } else {
                            callBack.onPhotoRecSuccess(result);
                        }
                    }
                });
            }
        }.start();
    }


    @Deprecated
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * @param context  上下文
     * @param callBack CallBack
     */
    public void recognize(DataCallBack callBack, Context context) {

        // This overload is for the default scanning page, so it refuses to run while a custom view
        // is set; passing null to setView re-enables it.
        if (useView) {
            DebugLog.d("调用setView(view)接口后，不能调用默认扫描页识别，可以传入空值以关闭自定义扫描页接口");
            return;
        }

        // The callback is stored before the context check, so a null context still replaces the
        // previous callback but starts nothing.
        this.mDataCallBack = callBack;

        if (context == null) {
            return;
        }

        this.appContext = context.getApplicationContext();
        // Reuses an existing info object, so one left over from an earlier scan is kept rather
        // than replaced.
        if (manageCardInfo == null) {
            manageCardInfo = new EXBankCardInfo();
        }

        bCamera = hardwareSupportCheck();
        if (bCamera) {
            Intent intent = new Intent(context, CardRecoActivity.class);
            context.startActivity(intent);
        } else {
            // Without a usable camera, every registered party is told of the denial instead of the
            // activity starting.
            if (mDataCallBack != null) {
                mDataCallBack.onCameraDenied();
            }
            if (mViewEvent != null) {
                mViewEvent.onCameraDenied();
            }
            if (fViewEvent != null) {
                fViewEvent.onCameraDenied();
            }

        }
    }


    /**
     * @param viewEvent 自定义模式
     * @param context
     */
    public void recognize(ViewEvent viewEvent, Context context) {

        // Custom-view overload: it requires setView with a non-null view first.
        if (!useView) {
            DebugLog.d("调用自定义视图识别前需调用setView(view)接口设置自定义视图");
            return;
        }

        this.mViewEvent = viewEvent;

        if (context == null)
            return;

        this.appContext = context.getApplicationContext();
        if (manageCardInfo == null) {
            manageCardInfo = new EXBankCardInfo();
        }

        bCamera = hardwareSupportCheck();
        if (bCamera) {
            Intent intent = new Intent(context, CardRecoActivity.class);
            context.startActivity(intent);
        } else {
            // On camera denial this overload notifies the default callback and mViewEvent, but not
            // a fold listener.
            if (mDataCallBack != null) {
                mDataCallBack.onCameraDenied();
            }
            if (mViewEvent != null) {
                mViewEvent.onCameraDenied();
            }

        }
    }


    public void recognize(ViewEventFold viewEvent, Context context) {

        if (!useView) {
            DebugLog.d("调用自定义视图识别前需调用setView(view)接口设置自定义视图");
            return;
        }

        this.fViewEvent = viewEvent;

        if (context == null)
            return;

        this.appContext = context.getApplicationContext();
        if (manageCardInfo == null) {
            manageCardInfo = new EXBankCardInfo();
        }

        bCamera = hardwareSupportCheck();
        if (bCamera) {
            Intent intent = new Intent(context, CardRecoActivity.class);
            context.startActivity(intent);
        } else {
            // On camera denial this overload notifies the default callback and the fold listener,
            // but not mViewEvent.
            if (mDataCallBack != null) {
                mDataCallBack.onCameraDenied();
            }
            if (fViewEvent != null) {
                fViewEvent.onCameraDenied();
            }

        }

    }


    /**
     * 获取版本信息
     *
     * @return 版本号信息
     */
    public String getKernelVersion() {
        // The native call fills a 128-byte buffer; a non-zero return code yields an empty string,
        // as does an encoding failure.
        byte[] result = new byte[128];
        int ret = EXBankCardReco.nativeGetVersion(result);
        if (ret != 0) {
            return "";
        }
        try {
            String strResult = new String(result, "GB2312");
            return strResult;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取版本有效期
     *
     * @return
     */
    public String getValidDate() {
        String version = getKernelVersion();
        DebugLog.i("Testversion:" + version);

        // Takes the second semicolon-separated field of the version text and keeps characters 5 to
        // 14, ten characters that isBate parses as yyyy-MM-dd.
        DebugLog.i("Testversion:" + version.split(";")[1].substring(5, 15));
        return version.split(";")[1].substring(5, 15);
    }


    /**
     *
     * @return 判断是否为Demo版本
     */
    public boolean isBate() {
        try {
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = simpleFormat.parse(getValidDate());
            Date now = new Date();
            // 366 days is 366 * 24 * 60 * 60 * 1000 = 31,622,400,000 ms. Only a validity date at
            // least that far ahead counts as non-demo; a nearer date, or a date that fails to
            // parse, returns true.
            if (date.getTime() - now.getTime() >= 366 * 24 * 60 * 60 * 1000L) {
                return false;
            }
            return true;
        } catch (ParseException e) {
            e.printStackTrace();

        }

        return true;
    }

    /**
     * Orientation policy for scanning, read back through getSupportOrientation; the default is
     * allSupport.
     */
    public enum supportOrientations {
        onlyPortrait,
        onlyLandscapeLeft,
        allSupport
    }

    public void setRecoSupportOrientation(supportOrientations supportOrientation) {
        this.supportOrientation = supportOrientation;
    }

    /**
     * Application context taken from the context passed to recognize, so no activity is held here.
     */
    private Context appContext;


    /**
     * 查询银行卡所属银行
     *
     * @param BankCardNumber 银行卡号
     * @return 返回银行卡所属银行信息
     */
    public EXBankCardInfo QueryBankInfo(String BankCardNumber) {
        // Encodes the number with the platform default charset and asks the native layer to fill a
        // 1024-byte result. It returns null when decoding yields no bank name.
        int InBufSize = BankCardNumber.getBytes().length;
        byte[] InBuf = BankCardNumber.getBytes();

        int OutBufSize = 1024;
        byte[] OutBuf = new byte[OutBufSize];

        EXBankCardReco.nativeQueryBankInfo(InBuf, InBufSize, OutBuf, OutBufSize);

        EXBankCardInfo BCInfo = new EXBankCardInfo();

        if (DecodeResultV2(OutBuf, OutBufSize, BCInfo)) {
            return BCInfo;

        }
        return null;
    }

    public EXBankCardInfo QueryBankInfo(String bankCardNumber, Context context) {
        try {

            // Encodes with the default charset, reads those bytes back as GBK, and re-encodes the
            // resulting string for the native input buffer.
            byte[] gbkBuf = bankCardNumber.getBytes();
            String utf8Str = new String(gbkBuf, 0, gbkBuf.length, "GBK");
            char[] chars = bankCardNumber.toCharArray();
            byte[] result = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                result[i] = (byte) chars[i];
            }
            byte[] InBuf = utf8Str.getBytes();
            int inBufSize = InBuf.length + 5;

            int OutBufSize = 1024;
            byte[] OutBuf = new byte[OutBufSize];

            // A failed signature check is only logged; the lookup below still runs.
            int authResult = EXBankCardReco.nativeCheckSignature(context);
            if(authResult == - 1) {
                DebugLog.i("BankCardSDK-QueryBankInfo授权失败");
            }
            LogUtils.i("testbyte " + Arrays.toString(gbkBuf) + " length " + gbkBuf.length);
            LogUtils.i("testbyte " + Arrays.toString(result) + " length" + result.length);
            LogUtils.i("testbyte " + Arrays.toString(InBuf) + " length" + InBuf.length);

            EXBankCardReco.nativeQueryBankInfo(InBuf, inBufSize, OutBuf, OutBufSize);

            EXBankCardInfo BCInfo = new EXBankCardInfo();

            if (DecodeResultV2(OutBuf, OutBufSize, BCInfo)) {
                return BCInfo;

            }
            // No bank name decoded gives null, and any exception thrown during the lookup also
            // ends in null.
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Parses three fixed-width GBK fields from the native result. Bank name is bytes 0 to 63, card
     * name 64 to 95 and card type 96 to 127, so 128 bytes are read. Each field ends at its last
     * non-zero byte. The result is false when BCInfo is null, when decoding fails, or when the
     * bank name comes out empty.
     */
    private static boolean DecodeResultV2(byte[] m_BCResult, int Len, EXBankCardInfo BCInfo) {
        if (BCInfo == null)
        {
            return false;
        }

        int offset = 0;

        // <1> 输出变量 BankName
        byte[] temp1 = new byte[96];
        int MaxLenBankName = 64;  // 字节数最大值
        // Tracks the last non-zero byte, so trailing zero padding is cut. If bytes 0 to 9 are
        // non-zero and the rest zero, pos_max is 9 and a 10-byte string is decoded; an all-zero
        // field gives pos_max -1 and an empty string.
        int pos_max = -1;
        for (int i = 0; i < MaxLenBankName; i++)
        {
            temp1[i] = m_BCResult[offset++];
            if (temp1[i] != 0) pos_max = i;
        }
        try {
            BCInfo.strBankName = new String(temp1, 0, pos_max + 1, "GBK");
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // <2> 输出变量 CardName
        int MaxLenCardName = 32;  // 字节数最大值
        // temp1 is reused, but only the first pos_max + 1 bytes are decoded, so stale bytes beyond
        // the current field do not leak into it.
        pos_max = -1;

        for (int i = 0; i < MaxLenCardName; i++)
        {
            temp1[i] = m_BCResult[offset++];
            if (temp1[i] != 0) pos_max = i;
        }

        try {
            BCInfo.strCardName = new String(temp1, 0, pos_max + 1, "GBK");
        } catch (UnsupportedEncodingException e) {
            return false;
        }


        // <3> 输出变量 CardType
        int MaxLenCardType= 32;  // 字节数最大值
        pos_max = -1;
        for (int i = 0; i < MaxLenCardType; i++)
        {
            temp1[i] = m_BCResult[offset++];
            if (temp1[i] != 0) pos_max = i;
        }

        try {
            BCInfo.strCardType = new String(temp1, 0, pos_max + 1, "GBK");
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // An empty bank name counts as failure, even though the card name and type were already
        // filled in.
        if ("".equals(BCInfo.strBankName))
        {
            return false;
        }
        return true;

    }

    /**
     * @param bitmap 拍照识别
     */
    public EXBankCardInfo photoRecBank(Bitmap bitmap) {
        // Runs native still-image recognition in portrait orientation. The native call fills
        // result with encoded card data, resultLength[0] with its used length and rects with four
        // ints that are only logged.
        EXBankCardInfo dataInfo = null;
        byte[] result = new byte[BCINFO_RESULT_LENGTH];
        // Only resultLength[0] is read, as the decoded byte count.
        int[] resultLength = new int[16];
        int[] rects = new int[4];
        DebugLog.i("dalravex bank _photoRec : "+bitmap);
        Bitmap cardimg = EXBankCardReco.nativeRecoStillImage2(bitmap, ORIENTATION_PORTRAIT, 1, result,
                result.length, resultLength, rects);

        DebugLog.i("dalravex bank _photoRec: cardimReturn "+cardimg + " result"+result);
        DebugLog.i("dalravex bank _photoRec rect:"+rects[0]+"*"+rects[1]+"*"+rects[2]+"*"+rects[3]);

        dataInfo = new EXBankCardInfo();
        // Decoding uses the EXBankCardReco version of DecodeResultV2 with the length the native
        // call reported, and it runs before the image check.
        boolean success = EXBankCardReco.DecodeResultV2(result,resultLength[0], dataInfo);
        DebugLog.i("dalravex bank strCardName "+dataInfo.strCardName);
        // Null is returned when no card image came back, even if decoding succeeded, and also when
        // decoding failed.
        if (cardimg == null) {
            return null;
        }

        if (success){
            return dataInfo;
        }

        return null;
    }

    /**
     * Size of the native result buffer used by photoRecBank.
     */
    private static final int BCINFO_RESULT_LENGTH = 4096;

    /**
     * 获取SDK版本号
     * @return sdk 版本号
     */
    public String getSDKVersion(){
        return "4.0.2_20210928.10005";
    }

    /**
     * Holder class for getInstance; loading it is what creates the singleton.
     */
    private static class LazyHolder {
        private static BankManager INSTANCE = new BankManager();

    }


}
