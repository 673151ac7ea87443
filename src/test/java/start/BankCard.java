/*
 * Runs three bank-card SDK calls in one Robolectric session and prints their outcomes: recognition
 * on a photo made by Cards.qr, a bank lookup by card number, and a live scan. For the scan,
 * recognize() is expected to start CardRecoActivity from the host. That page is then built from
 * the captured intent, and its private camera receives one NV21 preview frame. The main looper is
 * then pumped until a scan callback sets done.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import dalravex.bankcard.BankManager;
import dalravex.bankcard.CardRecoActivity;
import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;
import dalravex.bankcard.PhotoCallBack;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import testutil.Cards;

/** Bank-card SDK example: a card photo recognised, a bank looked up, and one frame scanned on the default page. */
public class BankCard {
    /**
     * Set by print(); it turns true once a callback whose label starts with "scan" fires, and that
     * ends the polling loop.
     */
    static boolean done;

    public static void run() {
        BankManager m = BankManager.getInstance();
        Activity host = Robolectric.setupActivity(Activity.class);
        m.recPhoto(Cards.qr("6222021234567890123", 400, 400), new PhotoCallBack() {
            public void onPhotoRecSuccess(EXBankCardInfo i) { print("photo", i); }
            public void onPhotoRecFailed(Bitmap b) { System.out.println("photo: no card number"); }
        }, host);
        print("lookup 6217001234567890123", m.QueryBankInfo("6217001234567890123"));

        // Registers camera id 0 with the shadow camera before the scan page opens its camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        m.recognize(new DataCallBack() {
            public void onRecSuccess(int s, EXBankCardInfo i) { print("scan " + s, i); }
            public void onRecFailed(int s, Bitmap b) { print("scan failed " + s, null); }
            public void onRecCanceled(int s) { print("scan canceled " + s, null); }
            public void onCameraDenied() { print("scan: no camera", null); }
        }, host);
        CardRecoActivity page = Robolectric.buildActivity(CardRecoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The page's private field named "camera" is read by reflection so that a frame can be
        // pushed into its preview callback.
        Camera camera = ReflectionHelpers.getField(page, "camera");
        // The QR image of a 16-digit number is converted to NV21, the byte layout camera previews
        // deliver.
        shadowOf(camera).invokePreviewCallback(Cards.nv21(Cards.qr("6225881234567890", 640, 480)));
        try {
            // At most 500 rounds of 10 ms, about 5 seconds. Sleeping leaves time for work off the
            // main thread, and idle() runs whatever was posted to the main looper.
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Prints the label, then, for non-null info, the number if present followed by the bank name,
     * card name and card type. Every call also updates done, so a photo or lookup result resets it
     * to false.
     */
    static void print(String what, EXBankCardInfo i) {
        done = what.startsWith("scan");
        System.out.println(what + (i == null ? "" : ": " + (i.strNumbers == null ? "" : i.strNumbers + " ")
                + i.strBankName + " " + i.strCardName + " " + i.strCardType));
    }
}
