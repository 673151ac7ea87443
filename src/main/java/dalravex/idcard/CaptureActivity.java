/*
 * Runs one ID-card capture session. onCreate builds a full-screen FrameLayout with a SurfaceView
 * beneath either the caller's custom view or a default scan page; onResume opens the back camera
 * and feeds preview frames to CaptureActivityHandler, and onPause or finish stops the handler and
 * releases the camera. Results arrive through onCardFound, onTimeOut and the album path, each
 * branching on manager.isCustom(). Custom mode reports through IDCardManager callbacks and keeps
 * the page open except on back or camera failure; the default page stores a status and result on
 * the manager and closes. setmContext links the manager to this activity until finish.
 */
package dalravex.idcard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dalravex.exocrengine.EXIDCardResult;
import dalravex.utils.LogUtils;

import java.io.InputStream;

/**
 * 身份证识别页：相机预览，上面是调用方的自定义视图（setView）或默认扫描页
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Request code that lets onActivityResult recognize the gallery pick.
     */
    private static final int REQUEST_ALBUM = 1;

    private final IDCardManager manager = IDCardManager.getInstance();
    private CameraManager cameraManager;
    private CaptureActivityHandler mHandler;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume passes the holder to the camera
     * only while this is set.
     */
    private boolean hasSurface;
    /**
     * Which side is wanted: true for the portrait side (type 1), false for the emblem side (type
     * 2).
     */
    private boolean isFront;
    /**
     * Torch state, toggled by the flash button of the default page.
     */
    private boolean flashOn;
    /** 默认扫描页的控件 */
    ScanFrameView frameView;
    /**
     * Null in custom mode, which is why showTip checks it.
     */
    TextView tipView;
    /**
     * Set only when the flash button is an image, so the icon can be swapped when the torch
     * toggles.
     */
    ImageView flashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        if (manager.isScreenFlagSecure()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The default page is always landscape; portrait is possible only with a custom view.
        boolean portrait = manager.isCustom() && manager.isOrientationPortrait();
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Reads the intent extra "isFont", defaulting to the portrait side.
        isFront = getIntent().getBooleanExtra("isFont", true);

        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        // The SurfaceView is added first, so the overlays added after it are drawn on top.
        root.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        if (manager.isCustom()) {
            View view = manager.getView();
            if (view != null) {
                // A view can have only one parent, so a custom view still attached to an earlier
                // page is detached before addView.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
            }
        } else {
            addDefaultPage(root);
        }
        setContentView(root);

        // The camera object is only created here; the device itself is opened in onResume.
        cameraManager = new CameraManager(this);
        mHandler = new CaptureActivityHandler(this, cameraManager);
        // The manager keeps this activity as its context until finish clears it.
        manager.setmContext(this);
    }

    /**
     * 默认扫描页：扫描框、提示语、返回/闪光灯/相册图标
     */
    private void addDefaultPage(FrameLayout root) {
        // The scan line bitmap is passed only when enabled; a null value means no line is drawn.
        frameView = new ScanFrameView(this, manager.getScanFrameColor(),
                manager.isHasScanLine() ? manager.getScanLine() : null, manager.isShowLogo());
        root.addView(frameView, new FrameLayout.LayoutParams(-1, -1));
        tipView = new TextView(this);
        tipView.setTextSize(manager.getTipTextSize());
        tipView.setGravity(Gravity.CENTER);
        root.addView(tipView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // Starts with the prompt for the expected side, not the wrong-side message.
        showTip(false);
        addButton(root, manager.isHasBackIcon() ? manager.getBackIcon() : null, "返回",
                Gravity.TOP | Gravity.LEFT, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        View flash = addButton(root, manager.isHasFlashIcon() ? manager.getFlashIcon() : null, "闪光灯",
                Gravity.TOP | Gravity.RIGHT, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the state, applies it to the camera, then swaps the icon between
                        // flash-on and flash-off when the button is an image.
                        flashOn = !flashOn;
                        cameraManager.setTorch(flashOn);
                        if (flashView != null) {
                            flashView.setImageBitmap(flashOn ? manager.getFlashOnIcon() : manager.getFlashIcon());
                        }
                    }
                });
        flashView = flash instanceof ImageView ? (ImageView) flash : null;
        // The gallery button exists only when the manager enables photo picking.
        if (manager.isShowPhoto()) {
            addButton(root, manager.isHasPhotoIcon() ? manager.getPhotoIcon() : null, "相册",
                    Gravity.BOTTOM | Gravity.RIGHT, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAlbum();
                        }
                    });
        }
    }

    /**
     * 图标按钮，没有设置图标时显示文字
     */
    private View addButton(FrameLayout root, Bitmap icon, String label, int gravity, View.OnClickListener listener) {
        View button;
        // Without an icon, the label itself is shown as white text; either way the label serves as
        // the content description.
        if (icon != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(icon);
            button = image;
        } else {
            TextView text = new TextView(this);
            text.setText(label);
            text.setTextColor(Color.WHITE);
            button = text;
        }
        button.setContentDescription(label);
        button.setPadding(24, 24, 24, 24);
        button.setOnClickListener(listener);
        root.addView(button, new FrameLayout.LayoutParams(-2, -2, gravity));
        return button;
    }

    private void showTip(boolean wrongSide) {
        if (tipView == null) {
            return;
        }
        if (wrongSide) {
            tipView.setText(isFront ? manager.getTipFrontErrorText() : manager.getTipBackErrorText());
            // ORing with 0xff000000 forces full opacity, so a color given without alpha, such as
            // 0x00ff00, becomes 0xff00ff00.
            tipView.setTextColor(manager.getTipErrorColor() | 0xff000000);
        } else {
            tipView.setText(isFront ? manager.getTipFrontRightText() : manager.getTipBackRightText());
            tipView.setTextColor(manager.getTipRightColor() | 0xff000000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips opening the camera when the page is already closing.
        if (isFinishing()) {
            return;
        }
        try {
            // If the surface does not exist yet, null is passed and surfaceCreated attaches it
            // later.
            cameraManager.openDriver(hasSurface ? surfaceHolder : null);
        } catch (Exception e) {
            LogUtils.e("openDriver " + e);
            // After any open failure the camera is released; custom mode reports a failed
            // detection and closes, while the default page closes with CARD_CODE_FAIL.
            cameraManager.closeDriver();
            if (manager.isCustom()) {
                manager.onCardDectectedCustom(false);
                finish();
            } else {
                finishWith(IDCardManager.IDCallBack.CARD_CODE_FAIL);
            }
            return;
        }
        // mHandler is registered as the preview callback, then restarted so recognition resumes
        // after each return to the page.
        cameraManager.startPreview(mHandler);
        mHandler.restart();
    }

    @Override
    protected void onPause() {
        // The handler is stopped before the camera is released.
        mHandler.quit();
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Repeats onPause's teardown because both steps do nothing when already done, then unlinks
        // the manager from this activity.
        mHandler.quit();
        cameraManager.closeDriver();
        manager.setmContext(null);
    }

    @Override
    public void onBackPressed() {
        // Custom mode notifies onBack and closes; the default page closes with CARD_CODE_CANCEL.
        if (manager.isCustom()) {
            manager.onBack();
            finish();
        } else {
            finishWith(IDCardManager.IDCallBack.CARD_CODE_CANCEL);
        }
    }

    /**
     * 默认扫描页：关闭页面并按状态回调IDCallBack
     */
    private void finishWith(int status) {
        // The status is stored first, then the page closes, and only then is the manager's
        // onCardDectected invoked, so the callback sees the final status and result.
        manager.setStatus(status);
        finish();
        manager.onCardDectected();
    }

    void setFront(boolean isFront) {
        this.isFront = isFront;
        // Resets the prompt to match the newly expected side.
        showTip(false);
    }

    /**
     * 识别到身份证：所需的一面回调结果，另一面提示
     */
    void onCardFound(EXIDCardResult result) {
        // The wanted type is 1 for the portrait side and 2 for the emblem side; e.g. with isFront
        // false, a result of type 1 or type 0 takes the wrong-side branch and recognition keeps
        // running.
        if (result.type != (isFront ? 1 : 2)) {
            if (manager.isCustom()) {
                manager.onRecoErrorWithWrongSide();
            } else {
                showTip(true);
            }
            return;
        }
        manager.setResult(result);
        if (manager.isCustom()) {
            // In custom mode a success does not close the page; the caller decides what happens
            // next.
            manager.onCardDectectedCustom(true);
        } else {
            finishWith(IDCardManager.IDCallBack.CARD_CODE_SUCCESS);
        }
    }

    /**
     * 超时未识别到
     * @param lastFrame 最后一帧
     */
    void onTimeOut(Bitmap lastFrame) {
        if (manager.isCustom()) {
            manager.onTimeOut(lastFrame);
        } else {
            // The default page returns an empty result (type 0) that carries only the last frame.
            EXIDCardResult result = new EXIDCardResult();
            result.stdCardIm = lastFrame;
            manager.setResult(result);
            finishWith(IDCardManager.IDCallBack.CARD_CODE_TIMEOUT);
        }
    }

    /**
     * 打开系统相册，选中的图片在onActivityResult中识别
     */
    void openAlbum() {
        // Recognition stops while the gallery is open; onActivityResult restarts it.
        mHandler.quit();
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALBUM) {
            return;
        }
        // A cancelled pick or missing URI skips recognition and only restarts scanning below.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap picture = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // A decoding error is logged, leaving picture null for photoRec.
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                LogUtils.e("album " + e);
            }
            EXIDCardResult result = new IDPhoto().photoRec(picture);
            if (result != null) {
                // A recognized photo goes through the same side check as camera frames.
                onCardFound(result);
            } else if (manager.isCustom()) {
                manager.onCardDectectedCustom(false);
            } else {
                result = new EXIDCardResult();
                result.stdCardIm = picture;
                manager.setResult(result);
                // On failure the default page returns the picked image in the result and closes
                // with CARD_CODE_FAIL.
                finishWith(IDCardManager.IDCallBack.CARD_CODE_FAIL);
            }
        }
        // Scanning resumes unless one of the branches above already closed the page.
        if (!isFinishing()) {
            mHandler.restart();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Attaches the surface if the camera is already open; otherwise onResume passes the holder
        // once it opens the camera.
        cameraManager.setPreviewDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera is released in onPause.
        hasSurface = false;
    }

    Handler getmHandler() {
        return mHandler;
    }

    public Handler getHandler() {
        return mHandler;
    }

    CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * 扫描框：框外半透明遮罩、扫描框、扫描线，Demo版左上角显示logo
     */
    static class ScanFrameView extends View {

        /**
         * Used for both the frame stroke and the logo text.
         */
        final Paint framePaint = new Paint();
        private final Paint maskPaint = new Paint();
        private final Bitmap scanLine;
        private final boolean showLogo;
        private final Rect frame = new Rect();

        ScanFrameView(Activity context, int frameColor, Bitmap scanLine, boolean showLogo) {
            super(context);
            framePaint.setColor(frameColor);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4);
            framePaint.setTextSize(28);
            // Black at partial alpha, so the preview stays visible outside the frame.
            maskPaint.setColor(0x99000000);
            this.scanLine = scanLine;
            this.showLogo = showLogo;
        }

        /** 身份证比例（85.6 x 54）的居中扫描框 */
        Rect getFrame() {
            // The width is 4/5 of the view's width, capped so the height stays within 4/5 of the
            // view's height at the 856:540 ratio; for a 1920x1080 view, min(1536,
            // 864*856/540=1369) gives 1369, height 1369*540/856=863, and the frame becomes
            // (275,108)-(1644,971).
            int width = Math.min(getWidth() * 4 / 5, getHeight() * 4 / 5 * 856 / 540);
            int height = width * 540 / 856;
            frame.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                    (getWidth() + width) / 2, (getHeight() + height) / 2);
            return frame;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect f = getFrame();
            // Four non-overlapping bands cover everything outside the frame: full-width strips
            // above and below it, then left and right strips between its top and bottom.
            canvas.drawRect(0, 0, getWidth(), f.top, maskPaint);
            canvas.drawRect(0, f.bottom, getWidth(), getHeight(), maskPaint);
            canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
            canvas.drawRect(f.right, f.top, getWidth(), f.bottom, maskPaint);
            canvas.drawRect(f, framePaint);
            if (scanLine != null) {
                // The line bitmap is stretched to the frame width and 8 pixels tall, centered
                // vertically in the frame.
                canvas.drawBitmap(scanLine, null, new Rect(f.left, f.centerY() - 4, f.right, f.centerY() + 4), null);
            }
            if (showLogo) {
                // The text sits 12 pixels above the frame's top-left corner and uses the frame
                // color.
                canvas.drawText("DALRAVEX", f.left, f.top - 12, framePaint);
            }
        }
    }
}
