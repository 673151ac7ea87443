/*
 * Launches GarraDorActivity for a result from a plain activity, as the account flow does, passing
 * a "comprehensive_set" bundle that holds "actions" and "selectActionsNum" as strings. The screen
 * is built from the recorded intent and set up, and the main looper is idled so posted work can
 * set the result. It then prints the result code and each entry of the "result" bundle extra.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garrador.application.GarraDorActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.TreeSet;

/** The liveness screen launched for a result as the account flow launches it; prints its answer. */
public class GarraDor {
    public static void run() {
        Activity flow = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle set = new Bundle();
        set.putString("actions", "1,2,3");
        set.putString("selectActionsNum", "2");
        // Request code 7; the shadow records the intent, which is then taken back with
        // getNextStartedActivityForResult.
        flow.startActivityForResult(new Intent(flow, GarraDorActivity.class).putExtra("comprehensive_set", set), 7);
        ActivityController<GarraDorActivity> c = Robolectric.buildActivity(GarraDorActivity.class,
                shadowOf(flow).getNextStartedActivityForResult().intent).setup();
        // Runs work posted during setup so the result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = shadowOf(c.get()).getResultIntent();
        System.out.println("GarraDorActivity result code " + shadowOf(c.get()).getResultCode());
        Bundle r = data.getBundleExtra("result");
        // A TreeSet sorts the keys, so the output order is the same on every run.
        for (String k : new TreeSet<>(r.keySet())) {
            System.out.println("  " + k + " = " + r.get(k));
        }
        // Drives the rest of the lifecycle so the screen is torn down before run() returns.
        c.pause().stop().destroy();
    }
}
