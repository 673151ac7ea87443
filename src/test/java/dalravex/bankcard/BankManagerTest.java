/*
 * Exercises the bank card manager singleton through its scan page, photo recognition and prefix
 * lookup. One Rec object implements every callback interface and logs each call as a short tag in
 * ev, so tests assert the exact event order as a string. Tags carry the status or orientation
 * argument, and the got, img and area fields hold what callbacks receive or return. Frames enter
 * the page's camera as NV21 data, and feed waits for the page's busy field to clear. setUp resets
 * the view, pause and timeout state that the singleton keeps between tests.
 */
package dalravex.bankcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import testutil.Cards;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankManagerTest {
    /**
     * A card number whose prefix the lookup maps to the bank, card name and type asserted below.
     */
    static final String ICBC = "6222021234567890123";
    final BankManager m = BankManager.getInstance();
    final List<String> ev = new ArrayList<>();
    /**
     * A card-free picture in the 640×480 frame size, used as a blank frame and as an album
     * picture.
     */
    final Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    EXBankCardInfo got;
    Rect area;
    Bitmap img;
    Activity host;

    /**
     * Single recorder for all four callback kinds; the recognize overload it is cast to picks
     * which interface the manager uses.
     */
    class Rec implements DataCallBack, PhotoCallBack, ViewEvent, ViewEventFold {
        public void onRecSuccess(int s, EXBankCardInfo i) { got = i; ev.add("ok" + s); }
        public void onRecFailed(int s, Bitmap b) { img = b; ev.add("fail" + s); }
        public void onRecCanceled(int s) { ev.add("cancel" + s); }
        public void onCameraDenied() { ev.add("denied"); }
        public void onPhotoRecSuccess(EXBankCardInfo i) { got = i; ev.add("photo"); }
        public void onPhotoRecFailed(Bitmap b) { ev.add("nophoto"); }
        public void onBankCardDetected(EXBankCardInfo i) { got = i; ev.add("card"); }
        public void onTimeOut(Bitmap b) { img = b; ev.add("timeout"); }
        public void onLightChanged(float l) { ev.add("light"); }
        public void onBack() { ev.add("back"); }
        /**
         * Returns area, null until a test sets it, so the scan region can change between frames.
         */
        public Rect getRectByOrientation(int o) { ev.add("rect" + o); return area; }
        public void invalideView(int o) { ev.add("inval" + o); }
        public void refresh(int w, int h) { ev.add("refresh"); }
    }

    final Rec rec = new Rec();

    /**
     * onBack and the reflected flags undo state left on the singleton by an earlier test, and a
     * fresh host activity receives the page intents.
     */
    @Before
    public void setUp() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        m.setView(null);
        m.onBack();
        ReflectionHelpers.setField(m, "Pause", false);
        ReflectionHelpers.setField(m, "useTimeOut", false);
        host = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds the scan page from the intent recognize() started through host.
     */
    CardRecoActivity start() {
        return Robolectric.buildActivity(CardRecoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    Camera cam(Activity a) {
        return ReflectionHelpers.getField(a, "camera");
    }

    /**
     * Up to 500 rounds of 10 ms real sleep with a main-looper idle, about 5 s; it returns silently
     * when time runs out.
     */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for busy to turn false so recognition of this frame has finished before the caller
     * asserts.
     */
    void feed(CardRecoActivity a, Bitmap b) throws Exception {
        shadowOf(cam(a)).invokePreviewCallback(Cards.nv21(b));
        until(() -> !ReflectionHelpers.<Boolean>getField(a, "busy"));
    }

    ArrayList<View> views(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    int shown(Activity a, String text) {
        return views(a, text).size();
    }

    static String bank(EXBankCardInfo i) {
        return i.strBankName + "/" + i.strCardName + "/" + i.strCardType;
    }

    @Test
    public void defaultPageRecognisesCard() throws Exception {
        m.setBackIcon(host.getResources(), android.R.drawable.ic_delete);
        m.recognize((DataCallBack) rec, host);
        CardRecoActivity a = start();
        // The product is 1 only if each of the three texts appears exactly once, since 0 or 2 of
        // any makes it differ.
        assertEquals(1, shown(a, "请将扫描线对准银行卡号") * shown(a, "相册") * shown(a, "闪光灯"));
        // A custom back icon was set, and no back text is shown.
        assertEquals(0, shown(a, "返回"));
        feed(a, Cards.qr(ICBC, 640, 480));
        assertEquals("[ok0]", ev.toString());
        assertEquals(ICBC, got.strNumbers);
        assertEquals("中国工商银行/牡丹灵通卡/借记卡", bank(got));
        assertNotNull(got.bitmap);
        assertTrue(a.isFinishing());
    }

    /**
     * Three page outcomes with their status numbers. A blank frame plus 1 s gives fail -2 with an
     * image, a blank album PNG gives fail -1 with the 640-wide picture, and back gives cancel 1.
     */
    @Test
    public void defaultPageTimeoutFailureAndBack() throws Exception {
        m.setTimeOut(1000);
        m.recognize((DataCallBack) rec, host);
        feed(start(), blank);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[fail-2]", ev.toString());
        assertNotNull(img);

        m.recognize((DataCallBack) rec, host);
        CardRecoActivity a = start();
        views(a, "相册").get(0).performClick();
        File f = new File(a.getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared so the width check reads the album picture, not the image from the timeout.
        img = null;
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        until(() -> a.isFinishing());
        assertEquals("[fail-2, fail-1]", ev.toString());
        assertEquals(640, img.getWidth());

        m.recognize((DataCallBack) rec, host);
        start().onBackPressed();
        assertEquals("cancel1", ev.get(2));
    }

    /**
     * With a custom view the page hosts v and reports through ViewEvent: two frames of the card
     * give inval1, rect1, light, card in that order. Flash and pause with stop stream take effect
     * on the main looper, continueRecognize restarts the preview, and the 1 s timeout then fires
     * before back.
     */
    @Test
    public void customViewScanAndControls() throws Exception {
        View v = new View(host);
        m.setView(v);
        ReflectionHelpers.setField(m, "weakReference", null); // no scan page has opened yet
        assertNull(m.getActivity());
        m.setTimeOut(1000);
        m.recognize((ViewEvent) rec, host);
        CardRecoActivity a = start();
        assertSame(a, m.getActivity());
        assertNotNull(v.getParent());
        feed(a, Cards.qr(ICBC, 640, 480));
        feed(a, Cards.qr(ICBC, 640, 480));
        assertEquals("[inval1, rect1, light, card]", ev.toString());
        assertEquals("中国工商银行/牡丹灵通卡/借记卡", bank(got));
        Camera c = cam(a);
        m.setFlash(true);
        m.pauseRecognizeWithStopStream(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", c.getParameters().getFlashMode());
        assertFalse(shadowOf(c).isPreviewing());
        m.continueRecognize();
        m.openPhoto();
        // One second of fake time lets the pick request and the timeout both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(c).isPreviewing());
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
        a.onBackPressed();
        assertEquals("[timeout, back]", ev.subList(4, 6).toString());
        assertTrue(a.isFinishing());
    }

    /**
     * The area rect bounds recognition. An 80-wide strip at the left misses the QR, while x
     * 80..560 covers it, so bitmap is the 480-wide region and fullImage the 640-wide frame.
     */
    @Test
    public void customRectBoundsRecognition() throws Exception {
        m.setView(new View(host));
        m.recognize((ViewEvent) rec, host);
        CardRecoActivity a = start();
        area = new Rect(0, 0, 80, 480);
        feed(a, Cards.qr(ICBC, 640, 480));
        assertFalse(ev.contains("card"));
        area = new Rect(80, 0, 560, 480);
        feed(a, Cards.qr(ICBC, 640, 480));
        assertEquals(480, got.bitmap.getWidth());
        assertEquals(640, got.fullImage.getWidth());
    }

    /**
     * The fold callback gets inval1 and refresh within 100 ms; stopRecognize then finishes the
     * page and clears the activity reference.
     */
    @Test
    public void foldViewRefreshAndStop() throws Exception {
        m.setView(new View(host));
        m.recognize((ViewEventFold) rec, host);
        CardRecoActivity a = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[inval1, refresh]", ev.toString());
        m.stopRecognize();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(m.getActivity());
    }

    /**
     * recPhoto answers before returning, so only the async call is waited for and it lands last.
     * An unknown prefix is still read, with an empty bank name.
     */
    @Test
    public void photoRecognition() throws Exception {
        m.recPhoto(Cards.qr(ICBC, 400, 400), rec, host);
        m.recPhoto(blank, rec, host);
        m.recPhoto(Cards.qr("not a card", 400, 400), rec, host);
        m.recPhotoAsync(Cards.qr("6228480012345678901", 400, 400), rec, host);
        until(() -> ev.size() == 4);
        assertEquals("[photo, nophoto, nophoto, photo]", ev.toString());
        assertEquals("中国农业银行/金穗通宝卡/借记卡", bank(got));
        m.recPhoto(Cards.qr("4000001234567899", 400, 400), rec, host);
        assertEquals("4000001234567899", got.strNumbers);
        assertEquals("", got.strBankName);
    }

    /**
     * Lookup works with or without a Context; an unknown prefix gives null in both forms.
     */
    @Test
    public void bankLookupByBin() {
        assertEquals("中国工商银行/牡丹灵通卡/借记卡", bank(m.QueryBankInfo(ICBC)));
        assertEquals("招商银行/一卡通/借记卡", bank(m.QueryBankInfo("6225881234567890", host)));
        assertNull(m.QueryBankInfo("4000001234567899"));
        assertNull(m.QueryBankInfo("4000001234567899", host));
    }

    /**
     * The demo build marks its version VALID and reports isBate, and showLogo(false) still leaves
     * the logo text on the page.
     */
    @Test
    public void demoVersionAlwaysShowsLogo() {
        assertTrue(m.getKernelVersion().contains(";VALID"));
        assertEquals("2020-12-31", m.getValidDate());
        assertTrue(m.isBate());
        m.showLogo(false);
        m.recognize((DataCallBack) rec, host);
        assertEquals(1, shown(start(), "dalravex 银行卡识别"));
    }

    /**
     * NoCamera makes Camera.open return null, so both recognize forms report denied and no page
     * starts.
     */
    @Test
    @Config(shadows = NoCamera.class)
    public void noCameraDenied() {
        m.recognize((DataCallBack) rec, host);
        assertEquals("[denied]", ev.toString());
        m.setView(new View(host));
        m.recognize((ViewEvent) rec, host);
        assertEquals("denied", ev.get(ev.size() - 1));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }
}
