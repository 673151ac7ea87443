/*
 * Exercises the ID-card SDK in a fixed order. A back-facing camera 0 is registered, the engine is
 * initialised against a host activity, and a photo of front-side card text is recognised. Then
 * recognizeWithSide starts CaptureActivity from the host, the page is built from the captured
 * intent, and Frames.feed hands it the back-side text. finishEngine comes last, after both
 * recognitions.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.CaptureActivity;
import dalravex.idcard.Frames;
import dalravex.idcard.IDCardManager;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import testutil.Cards;

/** ID-card SDK example: a card photo recognised, then a live scan of the emblem side on the default page fed one frame. */
public class IDCard {
    public static void run() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // The camera must face back, since the scan reports onCameraDenied, printed as "no back
        // camera", otherwise.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IDCardManager m = IDCardManager.getInstance();
        // The engine is initialised before any recognition call and finished only at the end of
        // run().
        EngineManager.getInstance().initEngine(host);
        System.out.println("demo engine: " + EngineManager.getInstance().isBate());
        m.recPhoto(Cards.qr(Cards.idFront(false), 400, 300), new IDCardManager.PhotoCallBack() {
            // Prints the result and the size of its standard card image, stdCardIm.
            public void onPhotoRecSuccess(EXIDCardResult r) { System.out.println("photo: " + r + ", card image " + r.stdCardIm.getWidth() + "x" + r.stdCardIm.getHeight()); }
            public void onPhotoRecFailed(Bitmap image) { System.out.println("photo: no card"); }
        });
        m.recognizeWithSide(new IDCardManager.IDCallBack() {
            public void onRecSuccess(int code, EXIDCardResult r) { System.out.println("scan " + code + ": " + r); }
            public void onRecFailed(int code, Bitmap image) { System.out.println("scan failed " + code); }
            public void onRecCanceled(int code) { System.out.println("scan canceled " + code); }
            public void onCameraDenied() { System.out.println("no back camera"); }
        }, host, false);
        Activity page = Robolectric.buildActivity(CaptureActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        System.out.println("scan page open: " + page.getClass().getSimpleName());
        // Feeds the back-side text, type=2 and not occluded, from Cards.idBack.
        Frames.feed(page, Cards.idBack(false));
        EngineManager.getInstance().finishEngine();
    }
}
