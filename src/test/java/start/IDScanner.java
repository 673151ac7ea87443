/*
 * Runs the ID-card plug-in the way the account pages launch it, with a local upload server behind
 * it. TKIDScannerMainActivity gets a callback id, a module name and TransParams carrying img_type,
 * the upload URL and userId. The plug-in is expected to start CaptureActivity, which receives one
 * front-side frame through Frames.feed. The main looper is pumped until the callback registered
 * under "idcard" delivers its JSON, and each field is then printed, with long values shortened.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.android.thinkive.framework.message.TkCallbackManager;
import com.jalvirex.fxc.open.base.TransParams;
import com.jalvirex.fxc.open.base.common.BaseConstant;
import com.jalvirex.mobile.account.idscaner.activity.TKIDScannerMainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.time.Duration;

import dalravex.idcard.CaptureActivity;
import dalravex.idcard.Frames;
import testutil.Cards;
import uploadserver.UploadServer;

/** The ID-card plug-in launched as the account pages launch it; one front-side frame is scanned and uploaded. */
public class IDScanner {
    public static void run() throws Exception {
        // External storage is reported as mounted for the whole run.
        ShadowEnvironment.setExternalStorageState("mounted");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        UploadServer server = new UploadServer(Files.createTempDirectory("uploads").toFile());
        // Port 0 lets the server pick a free port; the returned URL is passed to the plug-in as
        // the upload address.
        String url = server.start(0);
        // A one-element array lets the lambda store the callback payload, since a local variable
        // captured by a lambda must be effectively final.
        Object[] answer = {null};
        // The name must match the callbackId extra below, or the answer never arrives and the loop
        // runs to its limit.
        TkCallbackManager.getInstance().registerCallback("idcard", p -> answer[0] = p);
        JSONObject params = new JSONObject().put("img_type", "4").put("url", url).put("userId", "10001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TKIDScannerMainActivity.class)
                .putExtra("callbackId", "idcard").putExtra("moduleName", "open")
                .putExtra(BaseConstant.INTENT_TRANS_PARAMS, new TransParams(params));
        Activity plugin = Robolectric.buildActivity(TKIDScannerMainActivity.class, intent).setup().get();
        Intent scan = shadowOf(plugin).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        Frames.feed(capture, Cards.idFront(false));
        // At most 1000 rounds of about 10 ms, roughly 10 seconds, and the loop stops as soon as
        // the payload is set.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more second of looper time lets remaining posted work, such as the plug-in closing,
        // run before the server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
        System.out.println("Callback received:");
        JSONObject json = (JSONObject) answer[0];
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next(), value = json.optString(key);
            // Values over 70 characters are shortened; a 5000-character value prints its first 40
            // characters followed by "... (5000 chars)".
            System.out.println("  " + key + " = " + (value.length() > 70 ? value.substring(0, 40) + "... (" + value.length() + " chars)" : value));
        }
        System.out.println("Plug-in screen " + (plugin.isFinishing() ? "closed" : "still open"));
    }
}
