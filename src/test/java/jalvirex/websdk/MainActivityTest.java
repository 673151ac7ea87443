/*
 * Robolectric tests that drive MainActivity from a launcher start through its 1800 ms splash wait
 * to the privacy dialog, and from there to SimpleWebViewActivity or to closing. launch() only
 * builds the activity, so nothing delayed has run yet; splash() then advances the main looper
 * clock, and only after that can privacy() find the dialog. started() checks the next activity
 * started by the activity under test. Consent is checked in two places: the shared preferences and
 * the storage table of thinkive.db. Whether the framework has been started is read from
 * ThinkiveInitializer, whose context is the application only once it has started.
 */
package jalvirex.websdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page every consent path is expected to open; the policy link opens this same URL with
     * "#/privacyAgreement" appended.
     */
    static final String H5 = "https://open.broker.example:22203/tk-stkkh-hvue/views/index.html?channel_no=appstore";
    /**
     * Compared by identity with ThinkiveInitializer's context to tell whether the framework has
     * been started.
     */
    final Application app = RuntimeEnvironment.getApplication();

    MainActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup() takes the activity through create, start and resume, so anything it posts with a
        // delay, such as the splash step, is still pending when this returns.
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    void splash() {
        // Advances the paused main looper by 1800 ms and runs everything posted with a delay up to
        // that; each test depends on the splash step being due within this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
    }

    Dialog privacy() {
        // Returns the most recently created dialog; if none exists yet, the isShowing call on the
        // next line fails.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    TextView view(Dialog d, int id) {
        return d.findViewById(id);
    }

    Intent started(MainActivity a, String url) {
        // Removes the intent from the shadow's queue, so a second call sees the next started
        // activity or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        return next;
    }

    void assertH5Opened(MainActivity a) {
        assertTrue(started(a, H5).getBooleanExtra(SimpleWebViewActivity.EXTRA_OPEN_PAGE, false));
        assertTrue(a.isFinishing());
        assertSame(app, ThinkiveInitializer.getInstance().getContext());
    }

    @Test
    public void rootedDeviceToastsAndCloses() {
        // A "test-keys" build tag is what makes the device look rooted here.
        ShadowBuild.setTags("release-keys,test-keys");
        MainActivity a = launch();
        assertEquals("检测到您的设备已获取Root，应用程序将强制关闭", ShadowToast.getTextOfLatestToast());
        // The toast appears at once, but the activity closes only after the splash delay, and the
        // privacy dialog never opens.
        assertFalse(a.isFinishing());
        splash();
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingDuringSplashShowsNoDialog() {
        // Backing out during the splash must cancel the pending step, so no dialog appears once
        // the delay has passed.
        launch().onBackPressed();
        splash();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartShowsPrivacyDialogWithBothLinks() {
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        splash();
        Dialog d = privacy();
        Spanned text = (Spanned) view(d, R.id.dialog_content).getText();
        String s = text.toString();
        ClickableSpan[] spans = text.getSpans(0, s.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        // The first link covers the policy title in book-title brackets; the second link's text
        // comes from a string resource.
        assertEquals("《示例金融开户平台隐私政策》", s.substring(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])));
        assertEquals(app.getString(R.string.privacy_text_name2), s.substring(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])));
        assertEquals("不同意", view(d, R.id.btn_left).getText().toString());
        assertEquals("同意", view(d, R.id.btn_right).getText().toString());
        // Merely showing the dialog must not start the framework; only consent does.
        assertNotSame(app, ThinkiveInitializer.getInstance().getContext());
    }

    @Test
    public void policyLinkOpensWebPage() {
        MainActivity a = launch();
        splash();
        TextView tv = view(privacy(), R.id.dialog_content);
        ClickableSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class);
        // Clicking the second link starts nothing, which the null check on the next line confirms
        // before the first link is tried.
        spans[1].onClick(tv);
        assertNull(shadowOf(a).getNextStartedActivity());
        spans[0].onClick(tv);
        Intent next = started(a, H5 + "#/privacyAgreement");
        // Builds the web page from the captured intent to check its title and the URL the WebView
        // last loaded.
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, next).setup().get();
        assertEquals("示例金融开户平台隐私政策", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals(H5 + "#/privacyAgreement", shadowOf(page.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void agreeStoresConsentStartsFrameworkAndOpensH5() {
        MainActivity a = launch();
        splash();
        Dialog d = privacy();
        view(d, R.id.btn_right).performClick();
        assertFalse(d.isShowing());
        assertTrue(app.getSharedPreferences(PreferencesUtil.PREFERENCE_NAME, 0).getBoolean("is_agree_privacy", false));
        // Flag 0 opens the database read-write; the consent must also be in the storage table
        // under the key signProtocol, stored as the text "true".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("thinkive.db").getPath(), null, 0);
             android.database.Cursor c = db.rawQuery("SELECT value FROM storage WHERE key=?", new String[]{"signProtocol"})) {
            assertTrue(c.moveToFirst());
            assertEquals("true", c.getString(0));
        }
        assertH5Opened(a);
    }

    @Test
    public void laterStartOpensH5WithFrameworkStartedByApplication() {
        // commit() writes synchronously, so the flag is stored before onCreate runs again; the
        // application should then start the framework itself, which is checked before the splash
        // runs.
        app.getSharedPreferences(PreferencesUtil.PREFERENCE_NAME, 0).edit().putBoolean("is_agree_privacy", true).commit();
        app.onCreate(); // the next process start
        MainActivity a = launch();
        assertSame(app, ThinkiveInitializer.getInstance().getContext());
        splash();
        assertNull(ShadowDialog.getLatestDialog());
        assertH5Opened(a);
    }

    /**
     * Clicks "不同意" on the current privacy dialog and returns the warning alert after checking its
     * title and message.
     */
    AlertDialog disagree() {
        view(privacy(), R.id.btn_left).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(alert).getTitle().toString());
        assertEquals("尊敬的用户，按照相关法律及规定，不同意隐私政策我们将无法为您提供服务。", shadowOf(alert).getMessage().toString());
        return alert;
    }

    @Test
    public void disagreeAsksThenRereadsOrQuits() {
        MainActivity a = launch();
        splash();
        Dialog first = privacy();
        AlertDialog alert = disagree();
        // The privacy dialog is dismissed while the alert shows.
        assertFalse(first.isShowing());
        assertEquals("阅读协议", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // "阅读协议" closes the alert and shows a new privacy dialog instance, not the old one again.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(alert.isShowing());
        assertNotSame(first, privacy());
        alert = disagree();
        assertEquals("继续退出", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // "继续退出" closes the activity without opening the H5 page.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
