/*
 * Drives the ID-scanner entry activity end to end under Robolectric. Each test builds the
 * launching intent with JSON parameters and starts the entry activity with go(). It then opens the
 * capture page the activity launches and feeds it camera frames, album picks or taken photos.
 * Results reach the callback registered as "cb", which appends every payload to the shared list;
 * back-side results arrive instead as a message to the module "open". An UploadServer rooted in a
 * temporary folder runs around every test. The scan timestamp on the shared manager is reset
 * before each start so its guard between scans accepts the call.
 */
package com.jalvirex.mobile.account.idscaner.activity;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.android.thinkive.framework.message.*;
import com.jalvirex.fxc.open.base.TransParams;
import com.jalvirex.fxc.open.base.common.BaseConstant;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.mobile.account.idscaner.R;
import com.sun.net.httpserver.HttpServer;

import dalravex.idcard.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import jalvirex.websdk.SimpleWebViewActivity;
import testutil.Cards;
import uploadserver.UploadServer;

/**
 * Native graphics mode makes bitmaps really encode and decode, which the QR card pictures, the
 * JPEG byte checks and the size limit depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TKIDScannerMainActivityTest {
    /**
     * ID is the key=value pair that has() checks after FRONT is scanned, so it must match the
     * number carried by FRONT.
     */
    static final String FRONT = Cards.idFront(false), ID = "idNo=11010519491231002X";
    /**
     * A list holding one null; comparing cb with it asserts that exactly one null payload was
     * reported, which is how the cancel and error paths answer.
     */
    static final List<Object> NULL = Collections.singletonList(null);
    /**
     * The upload server's root; appUploadReturnsFieldsAtOnce asserts it stays empty when no server
     * upload is made.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every payload given to the "cb" callback, in arrival order; result() waits for its
     * first element.
     */
    final List<Object> cb = new ArrayList<>();
    UploadServer server;
    String url;
    /**
     * The entry activity from the latest go(); picks, photo results and finishing checks are aimed
     * at it.
     */
    TKIDScannerMainActivity a;

    /**
     * Mounted storage and one camera let the entry activity pass its start checks;
     * backAndStartErrors changes both later to reach the failure paths.
     */
    @Before public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ReflectionHelpers.setField(IDCardManager.getInstance(), "useTimeOut", false);
        server = new UploadServer(tmp.getRoot());
        // The returned URL goes into every intent's params; serverErrorsAndNoNetwork replaces it
        // with its own HttpServer before uploading.
        url = server.start(0);
    }

    @After public void tearDown() {
        server.stop();
    }

    /**
     * Re-registers the collecting callback on each call, then builds lenient JSON with default
     * userId, moduleName and url followed by the caller's fragment. A repeated key keeps the later
     * value, as frontScanIsSavedUploadedAndReturned relies on when it expects the file u1_4.jpg
     * from userId:'u1'.
     */
    Intent intent(String params) throws Exception {
        TkCallbackManager.getInstance().registerCallback("cb", cb::add);
        JSONObject p = new JSONObject("{userId:'u',moduleName:'open',url:'" + url + "'," + params + "}");
        return new Intent(app, TKIDScannerMainActivity.class).putExtra("callbackId", "cb")
                .putExtra("moduleName", "open").putExtra(BaseConstant.INTENT_TRANS_PARAMS, new TransParams(p));
    }

    static void again() { // a user takes longer than the SDK's 1000 ms guard between scans
        // -5000 keeps the gap to the next call above 1000 ms even while the fake clock reads near
        // zero.
        ReflectionHelpers.setField(IDCardManager.getInstance(), "recordTime", -5000L);
    }

    /**
     * The guard is reset first because tests call go() several times. setup() then creates, starts
     * and resumes the activity, and the activity is kept in a.
     */
    TKIDScannerMainActivity go(Intent i) {
        again();
        return a = Robolectric.buildActivity(TKIDScannerMainActivity.class, i).setup().get();
    }

    TKIDScannerMainActivity go(String params) throws Exception {
        return go(intent(params));
    }

    /**
     * Pops the next intent the app was asked to start, or null; each call consumes it, so a test
     * that needs one intent twice keeps it in a local.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * requireNonNull fails at once if the entry activity launched no capture page.
     */
    CaptureActivity scan() {
        return Robolectric.buildActivity(CaptureActivity.class, Objects.requireNonNull(next())).setup().get();
    }

    /**
     * Drains the tasks due now so the page's reaction to the frame is visible to the next
     * assertion.
     */
    static void feed(CaptureActivity c, String card) {
        Frames.feed(c, card);
        idle(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 2000 rounds with 10 ms of real sleep each, draining the looper so work posted
     * from other threads runs. It then advances the fake clock 1 s for delayed posts. It never
     * fails by itself; the assertion that follows reports a timeout.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        idle(1000);
    }

    /**
     * Always the first payload: later calls return the same object rather than waiting for a new
     * one.
     */
    JSONObject result() throws Exception {
        await(() -> !cb.isEmpty());
        return (JSONObject) cb.get(0);
    }

    /**
     * Compares the string k=actual with the expectation, so a failure shows both. Expecting k=null
     * passes for a missing key, because opt gives null and concatenation prints "null".
     */
    static void has(JSONObject r, String fields) {
        for (String f : fields.split(",")) {
            String k = f.split("=")[0];
            assertEquals(f, k + "=" + r.opt(k));
        }
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Lower-case hex SHA-256, zero-padded to 64 digits because BigInteger drops leading zeros;
     * compared with the secret fields that accompany saved files.
     */
    static String sha(byte[] b) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static CharSequence dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Renders the text as a 600×400 QR picture at quality 100, used for album files and fake
     * camera shots.
     */
    static byte[] picture(String card, Bitmap.CompressFormat f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cards.qr(card, 600, 400).compress(f, 100, out);
        return out.toByteArray();
    }

    /**
     * Drains the looper after clicking, so the started activity, dialog or toast exists before the
     * test asserts.
     */
    void click(Activity c, int id) {
        c.findViewById(id).performClick();
        idle(0);
    }

    /**
     * compressSize '8' limits the saved JPEG, checked as 8 * 1024 bytes. The name u1_4.jpg joins
     * userId and img_type, as u2_5.jpg does in the back-side test.
     */
    @Test public void frontScanIsSavedUploadedAndReturned() throws Exception {
        go("img_type:'4',userId:'u1',compressSize:'8'");
        CaptureActivity c = scan();
        assertNotNull(c.findViewById(R.id.scanline));
        assertEquals(app.getString(R.string.fxc_id_front_toptips), ((TextView) c.findViewById(R.id.tips1)).getText());
        feed(c, FRONT);
        JSONObject r = result();
        has(r, ID + ",custName=张三,native=北京市朝阳区示例路1号,birthday=19491231,ethnicName=汉,userSex=男");
        // /9j/ is the base64 of the JPEG start bytes, so the data URL really carries a JPEG.
        assertTrue(r.getString("frontBase64").startsWith("data:image/jpg;base64,/9j/"));
        byte[] saved = read(Environment.getExternalStorageDirectory() + "/opensdk/u1_4.jpg");
        assertTrue(saved.length <= 8 * 1024);
        assertArrayEquals(saved, read(r.getString("frontFilePath")));
        assertEquals(sha(saved), r.get("frontSecret"));
        // A front-only request finishes both the capture page and the entry activity once
        // answered.
        assertTrue(c.isFinishing() && a.isFinishing());
    }

    /**
     * With img_type '4,5', the front result goes to the callback and the entry activity stays open
     * for a back scan. The back fields arrive as a message to the module "open", with message id
     * 60050.
     */
    @Test public void backSideGoesToTheModule() throws Exception {
        AppMessage[] m = {null};
        MessageManager.getInstance(app).registerModule("open", x -> m[0] = x);
        go("img_type:'4,5',userId:'u2'");
        feed(scan(), FRONT);
        // Reset before result() because the looper work it drains can already request the back
        // scan.
        again();
        has(result(), ID);
        assertFalse(a.isFinishing());
        CaptureActivity back = scan();
        assertEquals(app.getString(R.string.fxc_id_back_toptips), ((TextView) back.findViewById(R.id.tips1)).getText());
        feed(back, Cards.idBack(false));
        await(() -> m[0] != null);
        assertEquals(60050, m[0].getMsgId());
        has(m[0].getContent(), "policeOrg=北京市公安局朝阳分局,idbeginDate=2020-01-01,idendDate=2040-01-01");
        byte[] saved = read(Environment.getExternalStorageDirectory() + "/opensdk/u2_5.jpg");
        assertArrayEquals(saved, read(m[0].getContent().getString("backFilePath")));
        assertEquals(sha(saved), m[0].getContent().get("backSecret"));
        // cb still holds only the front payload, so the back side never reaches the callback.
        assertEquals(1, cb.size());
        assertTrue(a.isFinishing());
    }

    /**
     * With isCheckComplete '1', a back card and the occluded front card idFront(true) each only
     * change the notice. Nothing is reported and the page keeps scanning.
     */
    @Test public void wrongSideAndOcclusionKeepScanning() throws Exception {
        go("img_type:'4',isCheckComplete:'1'");
        CaptureActivity c = scan();
        TextView notice = c.findViewById(R.id.tv_notice);
        feed(c, Cards.idBack(false));
        assertEquals("请扫描身份证人像面", notice.getText().toString());
        feed(c, Cards.idFront(true));
        assertEquals("检测到身份证图像有遮挡", notice.getText().toString());
        assertEquals(VISIBLE, notice.getVisibility());
        assertTrue(cb.isEmpty());
        assertFalse(c.isFinishing());
    }

    /**
     * The first album tap shows a dialog; confirming and returning without the permission gives
     * the 60014 toast and keeps the page. After the grant, the tap closes the page and sends
     * ACTION_PICK. A cancelled pick reopens scanning, and a picked PNG of FRONT is recognised.
     */
    @Test public void albumDeniedThenPickedPhotoIsRecognised() throws Exception {
        go("img_type:'4',isAlbum:'1'");
        CaptureActivity c = scan();
        click(c, R.id.btn_album_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        shadowOf(c).receiveResult(next(), Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.TK_PERMISSION_DENIED_60014), toast());
        assertFalse(c.isFinishing());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(c, R.id.btn_album_id);
        assertTrue(c.isFinishing());
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Reset before the cancelled pick, whose handling starts the capture page again, as scan()
        // below needs.
        again();
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        click(scan(), R.id.btn_album_id);
        File png = tmp.newFile("card.png");
        Files.write(png.toPath(), picture(FRONT, Bitmap.CompressFormat.PNG));
        shadowOf(a).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        has(result(), ID);
    }

    /**
     * Camera shadow whose takePicture hands the static jpeg straight to the JPEG callback,
     * skipping the shutter and raw callbacks.
     */
    @Implements(Camera.class)
    public static class Pic extends ShadowCamera {
        /**
         * Static because shadows are created by Robolectric; only takenPhotoIsRecognised sets it.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback j) {
            j.onPictureTaken(jpeg, null);
        }
    }

    /**
     * isTake '1' lets the take button close the capture page and start the photo page, which is
     * built from that intent.
     */
    IdentityPhotoActivity photo() throws Exception {
        go("img_type:'4',isTake:'1'");
        CaptureActivity c = scan();
        click(c, R.id.btn_take_id);
        assertTrue(c.isFinishing());
        return Robolectric.buildActivity(IdentityPhotoActivity.class, next()).setup().get();
    }

    /**
     * The photo page's result is not routed back automatically, so its result code and intent are
     * delivered to the entry activity by hand.
     */
    void answer(IdentityPhotoActivity p, int button) {
        click(p, button);
        shadowOf(a).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    @Test @Config(shadows = Pic.class) public void takenPhotoIsRecognised() throws Exception {
        Pic.jpeg = picture(FRONT, Bitmap.CompressFormat.JPEG);
        answer(photo(), R.id.fxc_kh_photo_take);
        has(result(), ID);
    }

    /**
     * Cancel on the photo page ends the whole flow with one null payload.
     */
    @Test public void takeCancelledClosesWithNull() throws Exception {
        answer(photo(), R.id.fxc_kh_photo_cancel);
        assertEquals(NULL, cb);
        assertTrue(a.isFinishing());
    }

    /**
     * isNeedOcrAffirmView '1' shows the captured card in a preview and holds the answer. Reload
     * rescans, and only upload fills the callback.
     */
    @Test public void affirmViewRescansThenUploads() throws Exception {
        go("img_type:'4',isNeedOcrAffirmView:'1'");
        feed(scan(), FRONT);
        assertEquals(VISIBLE, a.findViewById(R.id.fxc_kh_takephoto_preview_layout).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.fxc_kh_iv_takePhoto_idCard)).getDrawable());
        assertTrue(cb.isEmpty());
        again();
        click(a, R.id.fxc_kh_takephoto_btn_reload);
        feed(scan(), FRONT);
        click(a, R.id.fxc_kh_takephoto_btn_upload);
        has(result(), ID);
        // Reads the same first payload again, now for the secret field.
        assertTrue(result().has("frontSecret"));
    }

    /**
     * upload_id_type 2 returns the fields without uploading: frontFilePath is absent and the
     * server folder stays empty.
     */
    @Test public void appUploadReturnsFieldsAtOnce() throws Exception {
        AppMessage[] m = {null};
        MessageManager.getInstance(app).registerModule("open", x -> m[0] = x);
        go(intent("img_type:'4,5'").putExtra("upload_id_type", 2));
        feed(scan(), FRONT);
        again();
        has(result(), ID + ",frontFilePath=null");
        assertEquals(0, tmp.getRoot().list().length);
        new File(Environment.getExternalStorageDirectory(), "opensdk/u_5.jpg").mkdirs(); // the back photo can't be saved
        feed(scan(), Cards.idBack(false));
        await(() -> m[0] != null);
        // The back fields still arrive although the back photo was not saved, and backBase64 is
        // absent.
        has(m[0].getContent(), "policeOrg=北京市公安局朝阳分局,backBase64=null");
    }

    /**
     * A throwaway HttpServer answers with body[0], changed between rounds. -999 brings up the
     * dialog unless the opened web page is alive, in which case that page reloads its URL instead.
     * -1 toasts error_info, 0 without fields toasts a generic error, and a stopped server toasts
     * the network error. All five rounds report null.
     */
    @Test public void serverErrorsAndNoNetwork() throws Exception {
        String[] body = {"{error_no:'-999'}"};
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", x -> {
            // The content length is the UTF-8 byte count, not the char count, since the bodies
            // contain Chinese.
            byte[] b = body[0].getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        url = "http://localhost:" + s.getAddress().getPort() + "/";
        upload();
        assertEquals("您还未登录", dialog());
        TKOpenPluginManager.start(a, "https://open.example/h5", null);
        ActivityController<SimpleWebViewActivity> open = Robolectric.buildActivity(SimpleWebViewActivity.class, next()).setup();
        WebView page = open.get().findViewById(R.id.web_view);
        upload();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals("https://open.example/h5", shadowOf(page).getLastLoadedUrl());
        assertNotEquals("您还未登录", dialog());
        // Destroyed so the web page plays no part in the later rounds.
        open.destroy();
        body[0] = "{error_no:'-1',error_info:'证件已过期'}";
        upload();
        assertEquals("证件已过期", toast());
        body[0] = "{error_no:'0'}";
        upload();
        assertEquals("获取身份证识别信息出错", toast());
        s.stop(0);
        upload();
        assertEquals("网络异常了，请重试！", toast());
        assertEquals(Collections.nCopies(5, null), cb);
    }

    /**
     * One front scan against the current url, waiting until the entry activity finishes, which
     * every round in serverErrorsAndNoNetwork ends with.
     */
    void upload() throws Exception {
        go("img_type:'4'");
        feed(scan(), FRONT);
        await(a::isFinishing);
    }

    /**
     * timeOut '16' gives a 16 s notice: hidden after 15 s, shown after one more second, and hidden
     * again by continue scanning.
     */
    @Test public void timeoutNoticeOffersScanOrPhoto() throws Exception {
        go("img_type:'4',timeOut:'16'");
        CaptureActivity c = scan();
        View notice = c.findViewById(R.id.timeout_notice);
        idle(15000);
        assertEquals(GONE, notice.getVisibility());
        idle(1000);
        assertEquals(VISIBLE, notice.getVisibility());
        assertEquals("继续扫描", ((TextView) c.findViewById(R.id.continue_scan)).getText());
        assertEquals("拍照", ((TextView) c.findViewById(R.id.continue_to_take)).getText());
        click(c, R.id.continue_scan);
        assertEquals(GONE, notice.getVisibility());
    }

    /**
     * Four start cases, each ending with at most one null payload: the back button, an img_type
     * with a third value, which toasts and starts no page, a missing camera, which shows a dialog,
     * and removed storage, which toasts. cb is cleared between cases.
     */
    @Test public void backAndStartErrors() throws Exception {
        go("img_type:'4'");
        Activity c = scan();
        click(c, R.id.btn_back_id);
        assertEquals(NULL, cb);
        assertTrue(a.isFinishing() && c.isFinishing());
        cb.clear();
        go("img_type:'4,5,6'");
        assertEquals("数据异常", toast());
        assertEquals(NULL, cb);
        assertNull(next());
        ShadowCamera.clearCameraInfo();
        go("img_type:'4'");
        assertTrue(dialog().toString().startsWith("系统检测到您的手机摄像头不支持"));
        cb.clear();
        ShadowEnvironment.setExternalStorageState("removed");
        go("img_type:'4'");
        assertEquals("启动拍照失败，请检查是否开启SD卡读写权限", toast());
        assertEquals(NULL, cb);
    }

    /**
     * Without the Pic shadow no picture bytes are supplied, and the photo page shows a retry toast
     * and stays open.
     */
    @Test public void emptyPictureKeepsThePhotoScreen() throws Exception {
        IdentityPhotoActivity p = photo();
        click(p, R.id.fxc_kh_photo_take);
        assertEquals("拍照失败，请重试", toast());
        assertFalse(p.isFinishing());
    }

    /**
     * Two album rounds, a QR with no card and a back card, each end with a toast and a fresh scan.
     * The test waits until the toast count reaches the round number, since recognition of the file
     * finishes later.
     */
    @Test public void albumPhotoWithoutCardOrOfTheOtherSideRescans() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        go("img_type:'4',isAlbum:'1'");
        String[][] cases = {{"no card", "识别失败"}, {Cards.idBack(false), "请扫描身份证人像面"}};
        for (int i = 0; i < 2; i++) {
            click(scan(), R.id.btn_album_id);
            File png = tmp.newFile();
            Files.write(png.toPath(), picture(cases[i][0], Bitmap.CompressFormat.PNG));
            again();
            shadowOf(a).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            // An effectively final copy of i for the lambda, which cannot capture the changing
            // loop variable.
            int n = i + 1;
            await(() -> ShadowToast.shownToastCount() == n);
            assertEquals(cases[i][1], toast());
        }
        // A capture page is started again after the second failure, and nothing has been reported.
        scan();
        assertTrue(cb.isEmpty());
    }

    /**
     * A timeOut of 15 is not used: the notice is still hidden after 29 s and shows at 30 s.
     */
    @Test public void timeoutUnder16sKeepsTheDefault30s() throws Exception {
        go("img_type:'4',timeOut:'15'");
        View notice = scan().findViewById(R.id.timeout_notice);
        idle(29000);
        assertEquals(GONE, notice.getVisibility());
        idle(1000);
        assertEquals(VISIBLE, notice.getVisibility());
    }
}
