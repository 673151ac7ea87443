/* Stand-in for the Thinkive mobile framework (com.android.thinkive.framework, not served by any
 * registry): starting the framework keeps the application context, which the configuration
 * reads its settings through, and a handler on the main looper. */
package com.android.thinkive.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ThinkiveInitializer {

    private static final ThinkiveInitializer INSTANCE = new ThinkiveInitializer();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    public static ThinkiveInitializer getInstance() {
        return INSTANCE;
    }

    /** Starts the framework for the application. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The application context once the framework is started, else null. */
    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }
}
