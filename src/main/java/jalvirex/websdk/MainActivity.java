/*
 * Acts as the launch screen: after a fixed delay it either closes on a rooted device, shows a
 * one-time privacy consent dialog, or hands off to TKOpenPluginManager with the configured
 * OPEN_H5_URL address and then finishes. Consent is stored as the is_agree_privacy boolean in
 * shared preferences, so once it is accepted later launches skip the dialog. Declining opens a
 * second alert that either reopens the consent dialog or backs out. clickHighString and
 * SpannedClickable turn the policy titles inside the dialog text into colored, tappable links.
 */
package jalvirex.websdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.storage.DatabaseStorage;
import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.fxc.open.base.widget.CommonAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    /**
     * Delay in milliseconds for postDelayed, used both before closing on a rooted device and
     * before the consent check.
     */
    private static final int LAUNCHER_TIME = 1800;

    /**
     * Holds the privacy dialog currently built, so its buttons can dismiss it and a re-show from
     * the decline alert can close an older one first.
     */
    private Dialog commitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fxc_kh_activity_launcher);
        // When this activity is not the root of its task, for example when the launcher is started
        // again while the app is already running, it closes at once with no delay, check or
        // dialog.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // On a rooted device the toast is shown and the activity finishes after the same delay, so
        // neither the consent dialog nor the hand-off is reached.
        if (RootCheck.isRoot()) {
            Toast.makeText(this, "检测到您的设备已获取Root，应用程序将强制关闭", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, LAUNCHER_TIME);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing is shown for a launcher that was left during the delay.
                    if (isFinishing()) {
                        return;
                    }
                    // A missing key defaults to false, so a first run always shows the dialog.
                    boolean isAgreed = getSharedPreferences(PreferencesUtil.PREFERENCE_NAME, MODE_PRIVATE).getBoolean("is_agree_privacy", false);
                    if (!isAgreed) {
                        showPrivacyDialog();
                    } else {
                        startOpen();
                    }
                }
            }, LAUNCHER_TIME);
        }
    }

    private void startOpen() {
        // Both the delayed task and the accept button reach here; the guard keeps a finishing
        // activity from starting the plugin, and finishing right after the hand-off keeps back
        // navigation from returning to the launcher.
        if (!isFinishing()) {
            String bestUrl = ConfigManager.getInstance().getAddressConfigBean("OPEN_H5_URL").getPriorityValue();
            Log.e("OPEN_H5_URL","besturl:" + bestUrl);
            TKOpenPluginManager.start(MainActivity.this, bestUrl, null);
            finish();
        }
    }

    /**
     * 首次隐私弹窗展示
     */
    private void showPrivacyDialog() {
        if (commitDialog != null && commitDialog.isShowing()) {
            commitDialog.dismiss();
        }
        commitDialog = new Dialog(this, R.style.Theme_AppCompat_Dialog);
        View view = View.inflate(this, R.layout.privacy_policy_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        commitDialog.setContentView(view);
        commitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With cancelling and outside touches disabled, the two buttons are the only ways out of
        // the dialog.
        commitDialog.setCanceledOnTouchOutside(false);
        commitDialog.setCancelable(false);
        TextView tvContent = view.findViewById(R.id.dialog_content);
        // The layout's own text is rewritten so both policy titles become links; without the
        // LinkMovementMethod below, taps would not reach the spans.
        tvContent.setText(clickHighString(this, tvContent.getText().toString(), getString(R.string.privacy_text_name), getString(R.string.privacy_text_name2)));
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        Button btnLeft = view.findViewById(R.id.btn_left);
        Button btnRight = view.findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitDialog.dismiss();
                onDisagreePrivacy();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                commitDialog.dismiss();
                // commit writes the flag synchronously, so it is stored before the framework is
                // initialized, signProtocol is saved and startOpen runs.
                getSharedPreferences(PreferencesUtil.PREFERENCE_NAME, MODE_PRIVATE)
                        .edit().putBoolean("is_agree_privacy", true).commit();
                OpenAcApplication.INSTANCE.initFramework();
                DatabaseStorage dbStorage = new DatabaseStorage(getApplicationContext());
                dbStorage.saveData("signProtocol", "true");
                startOpen();
            }
        });
        commitDialog.show();
    }

    /**
     * 不同意隐私弹窗展示
     */
    private void onDisagreePrivacy() {
        // The listener is registered through a static method and must be set before showDialog;
        // FIRST_BUTTON reopens the consent dialog and SECOND_BUTTON calls onBackPressed.
        CommonAlertDialog.setOnClickListener(new CommonAlertDialog.OnUserClickListener() {
            @Override
            public boolean onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case CommonAlertDialog.SECOND_BUTTON:
                        MainActivity.this.onBackPressed();
                        break;
                    case CommonAlertDialog.FIRST_BUTTON:
                        showPrivacyDialog();
                        break;
                }
                return true;
            }
        });
        CommonAlertDialog.showDialog(this,
                "温馨提示",
                "尊敬的用户，按照相关法律及规定，不同意隐私政策我们将无法为您提供服务。",
                "阅读协议",
                "继续退出", true);
    }

    /**
     * Both keywords are compiled as regular expressions, so brackets or dots in them act as regex
     * syntax; each match gets its own span carrying the keyword rather than the matched text, and
     * a keyword that never occurs leaves the text unchanged.
     */
    public static SpannableString clickHighString(Context context, String text, String keywords, String keywords2) {
        SpannableString spannableText = new SpannableString(text);
        Pattern p = Pattern.compile(keywords);
        Matcher m = p.matcher(spannableText);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            spannableText.setSpan(new SpannedClickable(context, keywords), start, end, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Pattern p2 = Pattern.compile(keywords2);
        Matcher m2 = p2.matcher(spannableText);
        while (m2.find()) {
            int start = m2.start();
            int end = m2.end();
            spannableText.setSpan(new SpannedClickable(context, keywords2), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableText;
    }

    public static class SpannedClickable extends ClickableSpan {

        private String linkText;
        private Context mContext;

        public SpannedClickable(Context context, String linkText) {
            this.linkText = linkText;
            this.mContext = context;
        }

        @Override
        public void onClick(View view) {
            // Only a span whose keyword equals this exact title opens the web page; taps on any
            // other keyword do nothing.
            if (linkText.equals("《示例金融开户平台隐私政策》")) {
                SimpleWebViewActivity.jump(mContext, "示例金融开户平台隐私政策",
                        "https://open.broker.example:22203/tk-stkkh-hvue/views/index.html?channel_no=appstore#/privacyAgreement");
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {//去掉下划线
            // super is not called, so ClickableSpan's default underline and link color are not
            // applied and only this fixed blue is set.
            ds.setColor(Color.parseColor("#1061FF"));
        }
    }
}
