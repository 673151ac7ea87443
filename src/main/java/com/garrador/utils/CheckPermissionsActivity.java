/*
 * On each resume, asks at runtime for whichever needPermissions entries are not yet granted. This
 * repeats until the first result for its request code arrives; after that, isNeedCheck stays false
 * for this instance, so denied permissions are not asked again on later resumes. Subclasses may
 * replace needPermissions before onResume.
 */
package com.garrador.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 恢复时申请相机与存储权限（每次启动只申请一次）。
 */
public class CheckPermissionsActivity extends Activity {

    private static final int PERMISSION_REQUEST_CODE = 0x6a1;

    protected String[] needPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Below API 23 permissions are granted at install, so nothing is checked.
        if (isNeedCheck && Build.VERSION.SDK_INT >= 23) {
            List<String> missing = new ArrayList<>();
            for (String permission : needPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Set whatever the grant outcome, so closing the dialog does not trigger another
            // request on the next resume.
            isNeedCheck = false;
        }
    }
}
