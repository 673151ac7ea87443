/*
 * Owns the single android.hardware.Camera used by the capture page. openDriver opens the first
 * back-facing camera, applies CameraConfigurationManager's parameters and optionally attaches a
 * preview surface. startPreview and stopPreview register and clear the frame callback, and
 * closeDriver releases everything. Every method is a no-op while no camera is open, so callers may
 * invoke them in any lifecycle order.
 */
package dalravex.idcard;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import dalravex.utils.LogUtils;

import java.io.IOException;

/**
 * 后置摄像头：打开、预览尺寸（CameraConfigurationManager）、预览帧、闪光灯
 */
final class CameraManager {

    static final int SDK_INT = Build.VERSION.SDK_INT;

    private final CameraConfigurationManager configManager;
    private Camera camera;
    /**
     * Tracks whether preview is running so start and stop stay paired and repeated calls do
     * nothing.
     */
    private boolean previewing;

    CameraManager(Context context) {
        configManager = new CameraConfigurationManager(context);
    }

    /**
     * 打开第一个后置摄像头并设置预览尺寸
     * @param holder 预览的Surface，尚未创建时为null，创建后用setPreviewDisplay设置
     * @throws IOException 没有后置摄像头或无法预览
     */
    void openDriver(SurfaceHolder holder) throws IOException {
        // A second call while open keeps the existing camera without reapplying parameters or the
        // surface.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The camera == null condition ends the loop at the first back-facing camera found.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i);
            }
        }
        if (camera == null) {
            throw new IOException("no back camera");
        }
        configManager.setDesiredCameraParameters(camera);
        IDCardManager manager = IDCardManager.getInstance();
        // Rotates the preview only under the same condition in which CaptureActivity locks the
        // screen to portrait; otherwise the landscape default is kept.
        if (manager.isCustom() && manager.isOrientationPortrait()) {
            camera.setDisplayOrientation(90);
        }
        // With a null holder the surface is attached later through setPreviewDisplay, once
        // surfaceCreated runs.
        if (holder != null) {
            camera.setPreviewDisplay(holder);
        }
    }

    void setPreviewDisplay(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                LogUtils.e("setPreviewDisplay " + e);
            }
        }
    }

    void startPreview(Camera.PreviewCallback callback) {
        if (camera != null && !previewing) {
            // The callback is registered before preview starts, so the first frames already reach
            // it.
            camera.setPreviewCallback(callback);
            camera.startPreview();
            previewing = true;
        }
    }

    void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the callback before stopping means no further frames are delivered.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    void closeDriver() {
        if (camera != null) {
            // Preview is stopped before release, and camera is nulled so a later openDriver
            // reopens it.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 通过相机参数开关手电筒
     */
    void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtils.e("setTorch " + e);
        }
    }

    /** 预览帧的尺寸 */
    Point getCameraResolution() {
        return configManager.getCameraResolution();
    }

    Camera getCamera() {
        return camera;
    }
}
