package com.jalvirex.fxc.open.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jalvirex.websdk.SimpleWebViewActivity;

/**
 * 开户 H5 页面的入口。
 */
public class TKOpenPluginManager {

    /**
     * 打开开户 H5 页面；param 的内容随 intent 传给页面。
     */
    public static void start(Activity activity, String url, Bundle param) {
        Intent intent = SimpleWebViewActivity.newIntent(activity, null, url);
        intent.putExtra(SimpleWebViewActivity.EXTRA_OPEN_PAGE, true);
        if (param != null) {
            intent.putExtras(param);
        }
        activity.startActivity(intent);
    }

    /**
     * 通知开户 H5 页面登录已超时：页面重新加载所显示的内容，H5 随之要求重新登录；
     * url 是遇到超时的请求，不加载。页面未打开时返回 false。
     */
    public static boolean _notifyLoginTimeout(Context context, String url) {
        return SimpleWebViewActivity.reloadOpenPage();
    }
}
