/*
 * Shows a WebView under an optional title and loads the URL from its start intent, with JavaScript
 * and DOM storage enabled. Callers build that intent with newIntent or start the page directly
 * with jump. A page started with EXTRA_OPEN_PAGE true registers itself in a static field, so
 * reloadOpenPage can reload it from elsewhere, and it clears that field in onDestroy.
 */
package jalvirex.websdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 标题加 WebView 的页面；TKOpenPluginManager.start 打开的开户 H5 页面也是它。
 */
public class SimpleWebViewActivity extends Activity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    /** Marks the account-opening H5 page that TKOpenPluginManager.start opens. */
    public static final String EXTRA_OPEN_PAGE = "open_page";

    /**
     * Holds the newest page flagged with EXTRA_OPEN_PAGE, from its onCreate to its onDestroy; a
     * later flagged page replaces an earlier one.
     */
    private static SimpleWebViewActivity openPage;

    private WebView webView;

    public static void jump(Context context, String title, String url) {
        context.startActivity(newIntent(context, title, url));
    }

    public static Intent newIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-activity context, such as the application, requires a
        // new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Reloads what the open account H5 page shows; false when that page is not open.
     */
    public static boolean reloadOpenPage() {
        // Copied to a local so that the check and the posted reload use the same page even if the
        // field changes meanwhile.
        final SimpleWebViewActivity page = openPage;
        if (page == null || page.isFinishing()) {
            return false;
        }
        // The WebView is touched only on the UI thread, so the reload is posted there and
        // reloadOpenPage may be called from any thread.
        page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.webView.reload();
            }
        });
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fxc_kh_activity_simple_web);
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        TextView tvTitle = findViewById(R.id.web_title);
        // With no title extra, the title view is hidden rather than left empty.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (intent.getBooleanExtra(EXTRA_OPEN_PAGE, false)) {
            openPage = this;
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        // Only the registered page clears the field, so destroying an older page never unregisters
        // a newer one.
        if (openPage == this) {
            openPage = null;
        }
        webView.destroy();
        super.onDestroy();
    }
}
