/*
 * Robolectric tests for GarraDorActivity. Each test starts the activity with a comprehensive_set
 * bundle, feeds synthetic NV21 frames through the shadow camera's preview callback and advances
 * the main looper. It then checks the result bundle's check_pass, mRezion, mMove and pic_result,
 * or the on-screen reminder and animation. Tests with the Lic shadow get 0 from CheckLic; the one
 * without it expects -1013. The helpers share state: start sets a, open sets cam, and feed needs
 * open first.
 */
package com.garrador.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrador.utils.CameraUtils;
import com.hisign.garrador.HisignAuth;
import com.mylibrary.R;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hisign.garrador")
public class GarraDorActivityTest {

    /** Gets past the licence check (the stand-in always refuses). */
    @Implements(HisignAuth.class)
    public static class Lic {
        @Implementation
        protected static int CheckLic(String lic, String product) {
            return 0;
        }
    }

    private final List<ActivityController<GarraDorActivity>> started = new ArrayList<>();
    private GarraDorActivity a;
    private Camera cam;

    @After
    public void end() {
        // Tears down each controller in start order. A controller a test has already destroyed
        // must be removed from started first, as failuresEndWithTheirCodes does.
        for (ActivityController<GarraDorActivity> c : started) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Fixed defaults are overridden by kv pairs, each typed by its value as Boolean, Integer or
     * else String. For example, start("1", "singleActionDectTime", 1) stores an int.
     */
    private GarraDorActivity start(String actions, Object... kv) {
        Bundle b = new Bundle();
        b.putString("actions", actions);
        b.putString("selectActionsNum", "-1");
        b.putBoolean("isRandomable", false);
        b.putIntArray("previewRect", new int[]{0, 0, 640, 480});
        b.putIntArray("faceLimitRect", new int[]{160, 80, 480, 400});
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) v);
            else if (v instanceof Integer) b.putInt((String) kv[i], (Integer) v);
            else b.putString((String) kv[i], (String) v);
        }
        // setup runs the activity through create, start and resume; a always refers to the most
        // recently started activity.
        started.add(Robolectric.buildActivity(GarraDorActivity.class,
                new Intent().putExtra("comprehensive_set", b)).setup());
        return a = started.get(started.size() - 1).get();
    }

    /** Grants the camera, gives the device one, and lets the surface come up. */
    private void open() throws Exception {
        // failuresEndWithTheirCodes calls surfaceCreated without these two steps and expects
        // -1014.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        a.surfaceCreated(((SurfaceView) a.findViewById(R.id.htjc_sfv_preview)).getHolder());
        // The opened camera is read by reflection from the static camera field of CameraUtils,
        // because feed drives its shadow's preview callback.
        Field f = CameraUtils.class.getDeclaredField("camera");
        f.setAccessible(true);
        cam = (Camera) f.get(null);
    }

    /** NV21 640x480: background luma bg, chroma v, a 128-px square of luma lum at each (x, y). */
    private static byte[] f(int bg, int lum, int v, int... xy) {
        // 460800 = 640*480*3/2. Luma fills the first 307200 bytes and v fills all the interleaved
        // chroma bytes; face(256) puts luma 200 at x 256..383, y 176..303 on luma 90.
        byte[] d = new byte[460800];
        Arrays.fill(d, 0, 307200, (byte) bg);
        Arrays.fill(d, 307200, 460800, (byte) v);
        for (int i = 0; i < xy.length; i += 2)
            for (int y = xy[i + 1]; y < xy[i + 1] + 128; y++)
                Arrays.fill(d, y * 640 + xy[i], y * 640 + xy[i] + 128, (byte) lum);
        return d;
    }

    private static byte[] face(int x) {
        return f(90, 200, 128, x, 176);
    }

    private void feed(byte[] d, int n) {
        // Each callback gets its own copy of the frame.
        for (int i = 0; i < n; i++) shadowOf(cam).invokePreviewCallback(d.clone());
    }

    private static void idle(long ms) throws InterruptedException {
        // Sleeps 30 ms of real time, then advances the main looper clock by ms, running each task
        // due by then; idle(0) runs only tasks already due.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the camera, ends the guide with a face and waits until the first action is current. */
    private void go() throws Exception {
        // Ten face frames end the guide, and 1150 ms later the first action is current, as
        // guideThenActionsOneByOne checks step by step.
        open();
        feed(face(256), 10);
        idle(1150);
    }

    private Bundle res() {
        return shadowOf(a).getResultIntent().getBundleExtra("result");
    }

    private String remind() {
        return ((TextView) a.findViewById(R.id.htjc_tv_remind)).getText().toString();
    }

    private int anim() {
        return shadowOf(a.findViewById(R.id.htjc_action_anim).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startAsksPermissionsAndEndsInLicenceRefusal() throws Exception {
        // Without Lic, camera and storage permissions are requested and a progress bar is shown.
        // One looper pass then finishes with check_pass false and -1013.
        start("1,2");
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertNotNull(a.findViewById(R.id.htjc_progress_bar));
        idle(0);
        assertTrue(a.isFinishing());
        assertFalse(res().getBoolean("check_pass"));
        assertEquals("-1013", res().getString("mRezion"));
    }

    @Test
    @Config(shadows = Lic.class)
    public void engineInitErrorsEndTheScreen() throws Exception {
        // With Lic, the action list "5" ends with -1013 and a list of nine "1" entries ends with
        // -1012.
        start("5");
        idle(0);
        assertEquals("-1013", res().getString("mRezion"));
        start("1,1,1,1,1,1,1,1,1");
        idle(0);
        assertEquals("-1012", res().getString("mRezion"));
    }

    @Test
    @Config(shadows = Lic.class)
    public void guideThenActionsOneByOne() throws Exception {
        start("3,1,4", "selectActionsNum", "2");
        open();
        // Face-free frames keep the guide animation running. One face frame alone does not hide
        // it, but another after 1200 ms does, and 1150 ms later the open-mouth reminder and
        // animation show.
        feed(f(90, 90, 128), 39);
        AnimationDrawable guide = (AnimationDrawable) ((android.widget.ImageView) a.findViewById(R.id.htjc_iv_guider)).getDrawable();
        assertTrue(guide.isRunning());
        feed(face(256), 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.htjc_iv_guider).getVisibility());
        idle(1200);
        feed(face(256), 1);
        assertEquals(View.GONE, a.findViewById(R.id.htjc_iv_guider).getVisibility());
        idle(1150);
        assertEquals(a.getString(R.string.htjc_openmouth), remind());
        assertEquals(R.drawable.htjc_miaodaianimopenmouth, anim());
        // Eight face frames complete that action: the success icon shows after 300 ms, and 1200 ms
        // later shake is current while the activity keeps running.
        feed(face(256), 8);
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.htjc_iv_succeed).getVisibility());
        idle(1200);
        assertEquals(a.getString(R.string.htjc_shake), remind());
        assertEquals(R.drawable.htjc_miaodaianimshake, anim());
        assertFalse(a.isFinishing());
    }

    @Test
    public void randomOrderShufflesTheMappedActions() throws Exception {
        // Reads the private actions array. With isRandomable true, "1,3,4" always yields 1, 7 and
        // 9 in some order, and at least two orders must occur over 12 starts.
        Field f = GarraDorActivity.class.getDeclaredField("actions");
        f.setAccessible(true);
        Set<String> orders = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            int[] acts = (int[]) f.get(start("1,3,4", "isRandomable", true));
            orders.add(Arrays.toString(acts));
            Arrays.sort(acts);
            assertArrayEquals(new int[]{1, 7, 9}, acts);
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    @Config(shadows = Lic.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void allPassedGivesWatermarkedPackedPicture() throws Exception {
        // NATIVE graphics mode gives real pixel data. pic_result is a PGP literal data packet
        // holding a JPEG 640 wide, and more than 20 pixels with blue above 200 in x 20..69, y
        // 30..59 show the watermark near waterPositions 20,60.
        start("1", "isWaterable", true, "waterTitle", "OK", "waterPositions", "20,60", "isAddRectable", true);
        go();
        feed(face(256), 8);
        idle(0);
        assertTrue(res().getBoolean("check_pass"));
        PGPLiteralData lit = (PGPLiteralData) new BcPGPObjectFactory(res().getByteArray("pic_result")).nextObject();
        byte[] jpg = lit.getInputStream().readAllBytes();
        Bitmap pic = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(640, pic.getWidth());
        int white = 0;
        for (int x = 20; x < 70; x++)
            for (int y = 30; y < 60; y++)
                if ((pic.getPixel(x, y) & 0xFF) > 200) white++;
        assertTrue(white > 20);
    }

    @Test
    @Config(shadows = Lic.class)
    public void failuresEndWithTheirCodes() throws Exception {
        start("1");
        // Calling surfaceCreated without open() ends with -1014.
        a.surfaceCreated(((SurfaceView) a.findViewById(R.id.htjc_sfv_preview)).getHolder());
        idle(0);
        assertEquals("-1014", res().getString("mRezion"));

        start("1", "singleActionDectTime", 1);
        go();
        // With singleActionDectTime 1 and no further frames, the looper is idled up to 300 passes
        // until a result appears, which must be -1006 with mMove "s".
        for (int i = 0; i < 300 && shadowOf(a).getResultIntent() == null; i++) idle(0);
        assertEquals("-1006", res().getString("mRezion"));
        assertEquals("s", res().getString("mMove"));

        start("1");
        open();
        // Dark frames (luma 20) show the dark-light tip. Destroying this third controller by hand
        // gives result code -2, and removing it from started keeps end from destroying it twice.
        feed(f(20, 20, 128), 10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.htjc_rl_tip).getVisibility());
        assertEquals(a.getString(R.string.htjc_guide_remind_dark),
                ((TextView) a.findViewById(R.id.htjc_tv_tip)).getText().toString());
        started.remove(2).pause().stop().destroy();
        assertEquals(-2, shadowOf(a).getResultCode());
    }

    @Test
    @Config(shadows = Lic.class)
    public void engineReportsMapToCodes() throws Exception {
        // Each row gives the expected code, then the frames fed once the first action is current
        // and 2500 ms more have passed. The frames are two squares, no square, a luma 255 square,
        // chroma 0, a face at x 160 then one at 352, or a face at 256 then one at 304. The
        // face-free frame is fed 30 times and the others once; a trailing FALSE turns
        // isDistingguishReason off, and the bright square then gives -1011 instead of -1008.
        Object[][] cases = {
                {"-1003", f(90, 200, 128, 160, 176, 352, 176)},
                {"-1002", f(90, 90, 128)},
                {"-1008", f(90, 255, 128, 256, 176)},
                {"-1009", f(90, 200, 0, 256, 176)},
                {"-1010", face(160), face(352)},
                {"-1005", face(256), face(304)},
                {"-1011", f(90, 255, 128, 256, 176), Boolean.FALSE}};
        for (Object[] c : cases) {
            start("0", "isDistingguishReason", c.length < 3 || c[2] != Boolean.FALSE);
            go();
            idle(2500);
            for (int i = 1; i < c.length; i++)
                if (c[i] instanceof byte[]) feed((byte[]) c[i], c[0].equals("-1002") ? 30 : 1);
            idle(0);
            assertEquals(c[0], res().getString("mRezion"));
        }
    }

    @Test
    @Config(shadows = Lic.class)
    public void pictureThatCannotBeSavedFails() throws Exception {
        start("1");
        // With a plain file already at cacheDir/htjc_tmp, a run that would pass ends with -1007
        // instead.
        assertTrue(new File(a.getCacheDir(), "htjc_tmp").createNewFile());
        go();
        feed(face(256), 8);
        idle(0);
        assertEquals("-1007", res().getString("mRezion"));
    }

    private static void notch90() {
        // Gives the default display a 90 px top inset with one cutout rect at x 100..220 on the
        // top edge.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(100, 0, 220, 90), null, null));
    }

    @Test
    @Config(shadows = Lic.class)
    public void titleBarMovesBelowTheNotch() throws Exception {
        notch90();
        start("1");
        int bar = a.getResources().getDimensionPixelSize(R.dimen.htjc_bar_height);
        // Under the 90 px cutout, the bar grows by 90, the title drops by 90, and the window uses
        // short-edges cutout mode.
        assertEquals(bar + 90, a.findViewById(R.id.htjc_bar_content).getLayoutParams().height);
        assertEquals(90, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.htjc_bar_title).getLayoutParams()).topMargin);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                a.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    @Config(shadows = Lic.class)
    public void turningThePhoneKeepsTheCheckAndRefitsTheBar() throws Exception {
        notch90();
        start("1");
        assertNull(a.getActionBar());
        go();
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.screenWidthDp = 470;
        c.screenHeightDp = 320;
        // The landscape change keeps the same activity and sets no result, and the bar returns to
        // its plain height. Eight more face frames then still pass the check.
        started.get(0).configurationChange(c);
        assertSame(a, started.get(0).get());
        assertNull(shadowOf(a).getResultIntent());
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.htjc_bar_height),
                a.findViewById(R.id.htjc_bar_content).getLayoutParams().height);
        feed(face(256), 8);
        idle(0);
        assertTrue(res().getBoolean("check_pass"));
    }
}
