package dalravex.idcard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import org.robolectric.Shadows;
import testutil.Cards;

/** Feeds the capture page's camera one preview frame of the preview's size: a QR card of text, or (null) a code that is no card. */
public class Frames {
    public static void feed(Activity capture, String text) {
        Camera c = ((CaptureActivity) capture).getCameraManager().getCamera();
        Camera.Size s = c.getParameters().getPreviewSize();
        Bitmap b = text == null ? Cards.qr("-", s.width, s.height) : Cards.qr(text, s.width, s.height);
        Shadows.shadowOf(c).invokePreviewCallback(Cards.nv21(b));
    }
}
