/*
 * Single Robolectric test used as an entry point. When the system property app names something
 * other than "launcher", it calls the static run() of start.NAME by reflection and stops.
 * Otherwise it launches the activity named by the package's launch intent and waits 1800 ms of
 * main looper time. It then prints, in order of precedence, the text of a showing dialog, the
 * activity opened next with its extras, or the visible text of the activity if it is still open.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Starts the app as a phone would, or with -Dapp=NAME runs start.NAME.run(). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "");
        // An empty value or "launcher" takes the launcher path; -Dapp=IDCard, for example, calls
        // start.IDCard.run(), and any exception from run() arrives wrapped in
        // InvocationTargetException.
        if (!app.isEmpty() && !app.equals("launcher")) {
            Class.forName("start." + app).getMethod("run").invoke(null);
            return;
        }
        Application context = RuntimeEnvironment.getApplication();
        // The activity class is loaded by the name in the launch intent's component, so whichever
        // activity the manifest marks as launcher is used.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // 1800 ms is long enough for the splash step of MainActivity to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
            return;
        }
        // Takes the first activity started, if any; its class and extras are printed even when the
        // launcher activity is closing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " closed" : ":"));
        if (next != null) {
            System.out.println("Opened " + next.getComponent().getClassName() + " " + next.getExtras());
        } else if (!activity.isFinishing()) {
            print(activity.getWindow().getDecorView());
        }
    }

    /**
     * Walks the view tree depth-first in child order and prints each shown, non-empty TextView,
     * with Buttons in square brackets. TextViews are checked first because Button is a TextView
     * subclass; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof android.widget.Button ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
