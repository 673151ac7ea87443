/*
 * Template activity for plug-in pages. onCreate reads the TransParams passed in the intent, tints
 * the status bar, inflates the subclass layout and then calls the subclass hooks in a fixed order.
 * It also offers a shared non-cancelable progress dialog whose show, dismiss and message calls
 * move onto the UI thread, a helper that runs work on a new thread, and a one-time result callback
 * through TkCallbackManager.
 */
package com.jalvirex.fxc.open.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.thinkive.framework.message.TkCallbackManager;
import com.jalvirex.fxc.open.base.common.BaseConstant;

/**
 * 开户插件页面的基类：读取插件参数，加载布局，依次调用 findViews、initViews、initData、setListeners。
 */
public abstract class OpenAcBaseActivity extends Activity {

    /**
     * Opaque ARGB colour for the status bar.
     */
    private static final int STATUS_BAR_COLOR = 0xff1a6cc7;

    /**
     * 插件参数，来自 intent 的 BaseConstant.INTENT_TRANS_PARAMS
     */
    protected TransParams transformer;
    private ProgressDialog progressDialog;
    private String lockTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any hook runs, so subclasses can use transformer from findViews onward; it
        // is null when the intent lacks the extra.
        transformer = (TransParams) getIntent().getSerializableExtra(BaseConstant.INTENT_TRANS_PARAMS);
        // Window.setStatusBarColor exists only from API 21, hence the version check; subclasses
        // turn tinting off by overriding enableStatusBarColor.
        if (enableStatusBarColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(STATUS_BAR_COLOR);
        }
        setContentView(getLayoutId());
        // findViews must follow setContentView so the views exist; initViews and initData can then
        // rely on the found views, and listeners are attached last.
        findViews();
        initViews();
        initData();
        setListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void findViews();

    protected abstract void initViews();

    protected void initData() {
    }

    protected abstract void setListeners();

    /**
     * 是否给状态栏着色
     */
    protected boolean enableStatusBarColor() {
        return true;
    }

    /**
     * 设置进度框的提示文字
     */
    public void setLockTips(final String tips) {
        // Saved so a dialog that showProgress creates later shows the same text.
        lockTips = tips;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(tips);
                }
            }
        });
    }

    /**
     * 显示不可取消的进度框，可在任意线程调用
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog shown on a finishing activity would outlive its window, so the call is
                // dropped.
                if (isFinishing()) {
                    return;
                }
                // One dialog is created lazily and reused for the activity's lifetime.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(OpenAcBaseActivity.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(lockTips);
                progressDialog.show();
            }
        });
    }

    /**
     * 关闭进度框，可在任意线程调用
     */
    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 在工作线程执行请求
     */
    public void startTask(Runnable request) {
        // Each call starts a new unpooled thread; the request must post back to the UI thread
        // itself for any view work.
        new Thread(request, "open-task").start();
    }

    /**
     * 登录失效提示
     */
    public void showLogoutNoticeDialog(int errorNo, String message) {
        Log.w("OpenAcBaseActivity", "logout notice " + errorNo);
        // Unlike the progress helpers, this does not switch threads, so call it on the UI thread.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 把结果回调给发起页面（intent 的 callbackId），只回调一次；没有回调时返回 false
     */
    public boolean setCallbackResult(Object param) {
        String callbackId = getIntent().getStringExtra("callbackId");
        if (callbackId == null) {
            return false;
        }
        // Removing the id before executing makes a second call return false instead of firing
        // again.
        getIntent().removeExtra("callbackId");
        TkCallbackManager.getInstance().excute(callbackId, param);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
