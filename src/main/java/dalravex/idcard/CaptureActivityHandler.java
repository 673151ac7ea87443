/*
 * Runs ID card scanning on the main looper. Each preview frame that is at least a full NV21 image
 * is kept as the latest frame. While recognition is on, the frame's average luma goes to the
 * manager as a light value, the frame is converted to a bitmap and run through the native
 * recognizer, and a found card goes to the activity. handleMessage applies control messages that
 * pause or continue the scan, finish the activity, open the album or set the torch. restart turns
 * recognition on and arms a timeout; when it fires, recognition ends and the activity gets the
 * latest frame.
 */
package dalravex.idcard;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.utils.LogUtils;

import java.nio.charset.Charset;

/**
 * 识别页的Handler：识别预览帧，处理IDCardManager发来的控制消息和超时
 */
final class CaptureActivityHandler extends Handler implements Camera.PreviewCallback {

    /**
     * Only MSG_TIMEOUT is posted by this class. MSG_PAUSE and MSG_FLASH read a Boolean from
     * msg.obj, and any other code is ignored.
     */
    static final int MSG_TIMEOUT = 1001;
    static final int MSG_STOP = 1002;
    static final int MSG_CONTINUE = 1004;
    static final int MSG_PAUSE = 1005;
    static final int MSG_PHOTO = 1006;
    static final int MSG_FLASH = 1007;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final IDCardManager manager = IDCardManager.getInstance();
    /** 正在识别 */
    private boolean recognizing;
    /** 调用方暂停了识别，继续识别前不再识别 */
    private boolean stopped;
    /**
     * Latest full-size frame and its size. They are stored even while recognition is off, so a
     * timeout can still return an image.
     */
    private byte[] lastData;
    private int lastWidth;
    private int lastHeight;

    CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    /**
     * 开始识别并重新计时，调用方停止的除外
     */
    void restart() {
        // Removing the pending timeout first keeps repeated restarts from stacking timers, so each
        // call starts a fresh full timeout.
        removeMessages(MSG_TIMEOUT);
        // While stopped is set, recognition stays off and no timeout is armed until MSG_CONTINUE
        // clears it.
        recognizing = !stopped;
        if (recognizing && manager.isUseTimeOut()) {
            sendEmptyMessageDelayed(MSG_TIMEOUT, manager.getTimeOut());
        }
    }

    void quit() {
        recognizing = false;
        removeMessages(MSG_TIMEOUT);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_STOP:
            activity.finish();
            break;
        case MSG_CONTINUE:
            stopped = false;
            activity.setFront(manager.isFront());
            cameraManager.startPreview(this);
            restart();
            break;
        case MSG_PAUSE:
            stopped = true;
            quit();
            // A null or non-Boolean obj counts as false, so the pause leaves the preview running.
            if (Boolean.TRUE.equals(msg.obj)) {
                cameraManager.stopPreview();
            }
            break;
        case MSG_PHOTO:
            activity.openAlbum();
            break;
        case MSG_FLASH:
            cameraManager.setTorch(Boolean.TRUE.equals(msg.obj));
            break;
        case MSG_TIMEOUT:
            recognizing = false;
            activity.onTimeOut(getLastData());
            break;
        default:
            break;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point size = cameraManager.getCameraResolution();
        // A full NV21 frame is width*height luma bytes plus half as many chroma bytes, so 640x480
        // needs 460800. A shorter frame would make toBitmap read past its end.
        if (data == null || size == null || data.length < size.x * size.y * 3 / 2) {
            return;
        }
        lastData = data;
        lastWidth = size.x;
        lastHeight = size.y;
        if (!recognizing) {
            return;
        }
        // Averages the luma plane only, so the light value lies in 0..255; a frame whose luma is
        // all 128 gives 128.0.
        long sum = 0;
        for (int i = 0; i < size.x * size.y; i++) {
            sum += data[i] & 0xff;
        }
        manager.onLightChanged((float) sum / (size.x * size.y));
        EXIDCardResult result = recognize(toBitmap(data, size.x, size.y));
        if (result != null) {
            if (manager.isUseLog()) {
                LogUtils.i("idcard frame: type " + result.type + ", isComplete " + result.isComplete);
            }
            activity.onCardFound(result);
        }
    }

    /**
     * 最后一帧预览图像，还没有预览帧时为null
     */
    Bitmap getLastData() {
        return lastData == null ? null : toBitmap(lastData, lastWidth, lastHeight);
    }

    /**
     * 用扫描模式识别一帧，没有身份证时为null
     */
    private static EXIDCardResult recognize(Bitmap frame) {
        byte[] buffer = new byte[8000];
        Bitmap stdCardIm = DALRAVEXEngine.nativeRecoIDCardV3StillImage(frame, 0, 0, buffer, buffer.length, new int[16]);
        if (stdCardIm == null) {
            return null;
        }
        int count = 0;
        // The recognizer's text ends at the first zero byte, or at the buffer end if there is
        // none, and is decoded as GBK.
        while (count < buffer.length && buffer[count] != 0) {
            count++;
        }
        String text = new String(buffer, 0, count, Charset.forName("GBK"));
        return new CardInfo().parseRecoResult(text, stdCardIm, frame);
    }

    /**
     * NV21预览帧转为ARGB图像
     */
    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each pair of rows shares one chroma row of width bytes, so rows 0 and 1 both read
            // chroma row 0.
            int uvp = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Fixed-point YUV to RGB with 10 fractional bits; luma below 16 is floored to 0.
                int yy = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                // NV21 stores V before U in each interleaved pair, and x & ~1 makes both pixels of
                // an even/odd pair read the same pair.
                int v = (nv21[uvp + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvp + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(yy + 1634 * v);
                int g = clamp(yy - 833 * v - 400 * u);
                int b = clamp(yy + 2066 * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // Clamps to 0..262143 and drops the 10 fractional bits, giving 0..255. For example, luma
        // 235 with neutral chroma gives 219*1192=261048, then 254.
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }
}
