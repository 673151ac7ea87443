/*
 * Owns the single open legacy Camera in a static field and drives it through a fixed sequence.
 * openCamera picks and opens a device, getDataRotation computes the frame and display angles,
 * startPreview configures 640x480 NV21 frames and delivers them to a callback, and releaseCamera
 * frees the device. getDataRotation must run before startPreview, because startPreview applies the
 * stored displayOrientation. FileUtils.savePicByBlur also reads the stored dataRotation to turn
 * saved frames upright.
 */
package com.garrador.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 预览相机：固定 640x480 的 NV21 帧。
 */
public final class CameraUtils {

    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    private static final String TAG = "CameraUtils";

    /**
     * At most one camera is held, because openCamera releases any previous one first.
     */
    private static Camera camera;
    private static int displayOrientation;
    /** 帧数据转正所需的顺时针角度 */
    static int dataRotation;

    private CameraUtils() {
    }

    /**
     * 打开前置（back 为 false）或后置相机，没有该朝向时用第一个相机。
     *
     * @return 相机 id；无权限、无相机或打开失败时为 -1
     */
    public static int openCamera(Activity activity, boolean back) {
        // Releasing first means a repeated call never leaks the earlier device, even when this
        // call then fails.
        releaseCamera();
        // On API 23 and later, a missing runtime permission returns -1 before any camera is
        // touched.
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        int count = Camera.getNumberOfCameras();
        int facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The first camera is the fallback when no camera has the wanted facing; -1 only when the
        // device reports no cameras.
        int id = count > 0 ? 0 : -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        if (id < 0) {
            return -1;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "open camera " + id + " failed: " + e.getMessage());
            camera = null;
            return -1;
        }
        return id;
    }

    /**
     * 按屏幕方向与相机安装角度计算帧数据的旋转角，同时记下预览的显示方向。
     */
    public static int getDataRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // Front-camera frames are mirrored, so the display angle is the complement. Example:
        // orientation 270 with screen rotation 0 gives dataRotation 270 and displayOrientation 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            dataRotation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - dataRotation) % 360;
        } else {
            // For the back camera, adding 360 keeps the result non-negative. Example: orientation
            // 90 with the screen rotated 90 gives (90 - 90 + 360) % 360 = 0, so frames are already
            // upright.
            dataRotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = dataRotation;
        }
        return dataRotation;
    }

    /**
     * 在 holder 上开始预览，每帧交给 callback。
     */
    public static void startPreview(Camera.PreviewCallback callback, SurfaceHolder holder) {
        // Without an open camera there is nothing to configure, and the call returns silently.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // setParameters throws RuntimeException if the device rejects these values; the catch
            // below logs it and the preview is not started.
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(callback);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "start preview failed: " + e.getMessage());
        }
    }

    public static void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame is delivered for a camera being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
