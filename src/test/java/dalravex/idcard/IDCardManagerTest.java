/*
 * Tests the ID card manager singleton. recognizeWithSide starts the capture page from host, and
 * frames go in through Frames.feed. Every callback interface is a dynamic proxy that records each
 * method's latest arguments in calls, keyed by method name; arg() reads them and fails listing the
 * recorded names when one is missing. setUp gives one back-facing camera and clears the guard,
 * timeout flag and custom view, because the singleton carries them between tests.
 */
package dalravex.idcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import testutil.Cards;

@RunWith(RobolectricTestRunner.class)
public class IDCardManagerTest {
    IDCardManager m = IDCardManager.getInstance();
    /**
     * Insertion order keeps failure messages in call order, and a repeated call to a method
     * replaces its earlier arguments.
     */
    Map<String, Object[]> calls = new LinkedHashMap<>();
    Activity host;

    @Before
    public void setUp() {
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        again();
        ReflectionHelpers.setField(m, "useTimeOut", false);
        m.setView(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Replaces camera 0 with one facing the given way; noBackCamera uses a front-facing one to
     * reach the denial path.
     */
    static void camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    void again() { // the 1000 ms guard between calls runs on the fake clock
        ReflectionHelpers.setField(m, "recordTime", -5000L);
    }

    /**
     * A no-argument call arrives with a null array, stored as empty so the key still records the
     * call.
     */
    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> c) {
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, (p, meth, a) -> {
            calls.put(meth.getName(), a == null ? new Object[0] : a);
            return null;
        });
    }

    Object arg(String name, int i) {
        assertTrue(name + " in " + calls.keySet(), calls.containsKey(name));
        return calls.get(name)[i];
    }

    CaptureActivity capture() {
        return Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isFont true in the launching intent matches the front side requested, and the custom view
     * ends up in the page's window. A back frame only gives the wrong-side callback and a light
     * value over 100; a front frame is detected as type 1. Back ends the page and clears the
     * activity and current image.
     */
    @Test
    public void customViewScan() {
        View v = new View(host);
        m.setView(v);
        m.recognizeWithSide(rec(ViewEvent.class), host, true);
        assertTrue(shadowOf(host).peekNextStartedActivity().getBooleanExtra("isFont", false));
        CaptureActivity a = capture();
        assertSame(a.getWindow().getDecorView(), v.getRootView());
        Frames.feed(a, Cards.idBack(false));
        assertTrue(calls.containsKey("onRecoErrorWithWrongSide"));
        assertTrue((Float) arg("onLightChanged", 0) > 100);
        assertFalse(calls.containsKey("onCardDetected"));
        Frames.feed(a, Cards.idFront(false));
        EXIDCardResult r = (EXIDCardResult) arg("onCardDetected", 0);
        assertEquals(1, r.type);
        assertEquals("张三", r.name);
        assertEquals("11010519491231002X", r.cardnum);
        assertNotNull(r.stdCardIm);
        a.onBackPressed();
        assertTrue(calls.containsKey("onBack") && a.isFinishing());
        assertNull(m.getActivity());
        assertNull(m.getCurrentImage());
    }

    /**
     * After a frame without a card, 4.9 s is not yet the 5000 ms timeout and 0.1 s more reaches
     * it; the timeout bitmap is 240 high.
     */
    @Test
    public void customTimeoutV2() {
        m.setView(new View(host));
        m.setTimeOut(5000);
        m.recognizeWithSide(rec(ViewEventV2.class), host, false);
        CaptureActivity a = capture();
        Frames.feed(a, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(calls.containsKey("onTimeOut"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(240, ((Bitmap) arg("onTimeOut", 0)).getHeight());
    }

    /**
     * Flash shows as torch mode. Pause without stopping keeps the preview but detection off, while
     * getCurrentImage still takes the 320-wide frame. continueRecognizeWithSide(false) moves to
     * the back side, and pausing with stop halts the preview. The album pick is served from a
     * stream registered for a content URI.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsWhileScanning() {
        m.setView(new View(host));
        m.recognizeWithSide(rec(ViewEvent.class), host, true);
        CaptureActivity a = capture();
        assertSame(a, m.getActivity());
        Camera cam = a.getCameraManager().getCamera();
        m.setFlash(true);
        idle();
        assertEquals("torch", cam.getParameters().getFlashMode());
        m.pauseRecognizeWithStopStream(false);
        idle();
        assertTrue(calls.containsKey("onPauseRecognize") && shadowOf(cam).isPreviewing());
        Frames.feed(a, Cards.idFront(false));
        assertFalse(calls.containsKey("onCardDetected"));
        assertEquals(320, m.getCurrentImage().getWidth());
        m.continueRecognizeWithSide(false);
        idle();
        assertEquals(false, arg("refreshScanViewByRecoContnueWithSide", 0));
        Frames.feed(a, Cards.idBack(false));
        assertEquals("20200101-20400101", ((EXIDCardResult) arg("onCardDetected", 0)).validdate);
        m.pauseRecognizeWithStopStream(true);
        idle();
        assertFalse(shadowOf(cam).isPreviewing());

        calls.clear();
        m.openPhoto();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No file backs this URI; the stream registered below is what the resolver returns for it.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Cards.qr(Cards.idBack(true), 400, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, ((EXIDCardResult) arg("onCardDetected", 0)).isComplete);
        m.stopRecognize();
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * A frame colour with zero alpha is drawn opaque, 0x0000ff00 becoming 0xff00ff00. On the back
     * side a front frame switches the tip to the error text, and success reports 0 and the office.
     * Back reports cancel 1, and a 3 s timeout reports -2 with an image.
     */
    @Test
    public void defaultPage() {
        m.setScanFrameColor(0x0000ff00);
        m.setBackIcon(host.getResources(), android.R.drawable.ic_menu_revert);
        m.setFlashIcon(host.getResources(), android.R.drawable.star_on, android.R.drawable.star_off);
        m.recognizeWithSide(rec(IDCardManager.IDCallBack.class), host, false);
        CaptureActivity a = capture();
        assertEquals(0xff00ff00, a.frameView.framePaint.getColor());
        assertEquals(m.getTipBackRightText(), a.tipView.getText().toString());
        assertNotNull(a.flashView);
        Frames.feed(a, Cards.idFront(false));
        assertEquals(m.getTipBackErrorText(), a.tipView.getText().toString());
        Frames.feed(a, Cards.idBack(false));
        assertEquals(0, arg("onRecSuccess", 0));
        assertEquals("北京市公安局朝阳分局", ((EXIDCardResult) arg("onRecSuccess", 1)).office);
        assertTrue(a.isFinishing());

        again();
        m.recognizeWithSide(rec(IDCardManager.IDCallBack.class), host, true);
        capture().onBackPressed();
        assertEquals(1, arg("onRecCanceled", 0));

        again();
        m.setTimeOut(3000);
        m.recognizeWithSide(rec(IDCardManager.IDCallBack.class), host, true);
        Frames.feed(capture(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(-2, arg("onRecFailed", 0));
        assertNotNull(arg("onRecFailed", 1));
    }

    /**
     * recPhoto answers before returning. recPhotoAsync runs once with host before initEngine and
     * once without host after it, then polls up to 4 s until both distinct methods are recorded.
     */
    @Test
    public void photoRecognition() throws Exception {
        IDCardManager.PhotoCallBack cb = rec(IDCardManager.PhotoCallBack.class);
        Bitmap card = Cards.qr(Cards.idFront(true), 400, 300), none = Cards.qr("6222020200112233445", 400, 300);
        m.recPhoto(card, cb);
        EXIDCardResult r = (EXIDCardResult) arg("onPhotoRecSuccess", 0);
        assertEquals(1, r.isComplete);
        assertEquals(400, r.stdCardIm.getWidth());
        m.recPhoto(none, cb);
        assertSame(none, arg("onPhotoRecFailed", 0));

        calls.clear();
        m.recPhotoAsync(card, cb, host);
        EngineManager.getInstance().initEngine(host);
        m.recPhotoAsync(none, cb);
        for (int i = 0; i < 200 && calls.size() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("男", ((EXIDCardResult) arg("onPhotoRecSuccess", 0)).sex);
        assertSame(none, arg("onPhotoRecFailed", 0));
    }

    /**
     * With only a front camera all three callback kinds get onCameraDenied and no page starts;
     * remove() both checks and clears each case.
     */
    @Test
    public void noBackCamera() {
        ShadowCamera.clearCameraInfo();
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        m.recognizeWithSide(rec(IDCardManager.IDCallBack.class), host, true);
        assertTrue(calls.remove("onCameraDenied") != null);
        m.setView(new View(host));
        again();
        m.recognizeWithSide(rec(ViewEvent.class), host, true);
        assertTrue(calls.remove("onCameraDenied") != null);
        again();
        m.recognizeWithSide(rec(ViewEventV2.class), host, true);
        assertTrue(calls.containsKey("onCameraDenied"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Camera info is removed after the request but before the page opens, so the page finishes and
     * reports -1 with no image.
     */
    @Test
    public void cameraGoneWhenPageOpensFails() {
        m.recognizeWithSide(rec(IDCardManager.IDCallBack.class), host, true);
        ShadowCamera.clearCameraInfo();
        assertTrue(capture().isFinishing());
        assertEquals(-1, arg("onRecFailed", 0));
        assertNull(arg("onRecFailed", 1));
    }

    /**
     * On the demo engine isShowLogo stays true after setShowLogo(false).
     */
    @Test
    public void demoEngineAlwaysShowsLogo() {
        assertTrue(EngineManager.getInstance().isBate());
        m.setShowLogo(false);
        assertTrue(m.isShowLogo());
    }
}
