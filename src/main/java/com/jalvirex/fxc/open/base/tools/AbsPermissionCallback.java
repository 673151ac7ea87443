package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.jalvirex.fxc.open.base.common.Common;

import java.util.List;

/**
 * 权限申请结果；被拒绝时默认提示 deniedMessage
 */
public abstract class AbsPermissionCallback {

    private final Activity activity;
    private final String deniedMessage;

    public AbsPermissionCallback(Activity activity, String deniedMessage) {
        this.activity = activity;
        this.deniedMessage = deniedMessage;
    }

    public abstract void onGrant();

    public void onDenied(List<String> permissions) {
        if (!TextUtils.isEmpty(deniedMessage)) {
            Common.tips(activity, deniedMessage);
        }
    }
}
