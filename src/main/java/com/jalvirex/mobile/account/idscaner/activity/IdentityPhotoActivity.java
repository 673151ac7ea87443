package com.jalvirex.mobile.account.idscaner.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalvirex.fxc.open.base.OpenAcBaseActivity;
import com.jalvirex.fxc.open.base.common.Common;
import com.jalvirex.fxc.open.base.tools.DirectoryLoader;
import com.jalvirex.fxc.open.base.tools.PictureUtils;
import com.jalvirex.mobile.account.idscaner.R;

import java.io.IOException;

/**
 * 证件拍照：用后置摄像头拍一张照片保存到外部存储的 opensdk 目录，以 "filePath" 返回；取消返回 RESULT_CANCELED
 */
public class IdentityPhotoActivity extends OpenAcBaseActivity implements SurfaceHolder.Callback {

    private SurfaceView preview;
    private View take;
    private View cancel;
    private Camera camera;
    private boolean surfaceReady;

    @Override
    protected int getLayoutId() {
        return R.layout.fxc_kh_identity_photo;
    }

    @Override
    protected void findViews() {
        preview = (SurfaceView) findViewById(R.id.fxc_kh_photo_preview);
        take = findViewById(R.id.fxc_kh_photo_take);
        cancel = findViewById(R.id.fxc_kh_photo_cancel);
    }

    @Override
    protected void initViews() {
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void setListeners() {
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Common.tips(this, "无法打开相机");
            setResult(RESULT_CANCELED);
            finish();
        } else if (surfaceReady) {
            startPreview(preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Common.tips(this, "相机预览失败");
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        take.setEnabled(false);
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    onPicture(data);
                }
            });
        } catch (RuntimeException e) {
            take.setEnabled(true);
            Common.tips(this, "拍照失败，请重试");
        }
    }

    private void onPicture(byte[] data) {
        String path = data == null || data.length == 0 ? null : save(data);
        if (path == null) {
            take.setEnabled(true);
            Common.tips(this, "拍照失败，请重试");
            if (camera != null && surfaceReady) {
                camera.startPreview();
            }
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("filePath", path));
        finish();
    }

    private String save(byte[] jpeg) {
        String userId = transformer == null ? null : transformer.getUserId();
        try {
            return PictureUtils.saveBytes(jpeg, new String[]{DirectoryLoader.getExtSDCardPath() + "/opensdk", userId + "_take.jpg"});
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
