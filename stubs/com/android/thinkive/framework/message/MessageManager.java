/* Stand-in for the thinkive mobile framework (com.android.thinkive.framework, not served by any registry): delivers an AppMessage to the module registered under its name. */
package com.android.thinkive.framework.message;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MessageManager {

    /**
     * 接收消息的模块
     */
    public interface IModule {
        void onMessageReceive(AppMessage message);
    }

    private static MessageManager instance;
    private final Map<String, IModule> modules = new HashMap<String, IModule>();

    private MessageManager() {
    }

    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public synchronized void registerModule(String moduleName, IModule module) {
        modules.put(moduleName, module);
    }

    public void sendMessage(AppMessage message) {
        IModule module;
        synchronized (this) {
            module = modules.get(message.getModuleName());
        }
        if (module == null) {
            Log.w("MessageManager", "no module " + message.getModuleName() + " for message " + message.getMsgId());
            return;
        }
        module.onMessageReceive(message);
    }
}
