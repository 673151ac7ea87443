/* Stand-in for the thinkive mobile framework (com.android.thinkive.framework, not served by any registry): callbacks kept under an id, each run once. */
package com.android.thinkive.framework.message;

import java.util.HashMap;
import java.util.Map;

public class TkCallbackManager {

    public interface TkCallback {
        void callback(Object param);
    }

    private static final TkCallbackManager INSTANCE = new TkCallbackManager();
    private final Map<String, TkCallback> callbacks = new HashMap<String, TkCallback>();

    public static TkCallbackManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(String callbackId, TkCallback callback) {
        callbacks.put(callbackId, callback);
    }

    /**
     * 执行并移除 callbackId 对应的回调；没有时返回 false
     */
    public boolean excute(String callbackId, Object param) {
        TkCallback callback;
        synchronized (this) {
            callback = callbacks.remove(callbackId);
        }
        if (callback == null) {
            return false;
        }
        callback.callback(param);
        return true;
    }
}
