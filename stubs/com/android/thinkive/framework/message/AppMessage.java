/* Stand-in for the thinkive mobile framework (com.android.thinkive.framework, not served by any registry): a numbered message to a module. */
package com.android.thinkive.framework.message;

import org.json.JSONObject;

public class AppMessage {

    private final String moduleName;
    private final int msgId;
    private final JSONObject content;

    public AppMessage(String moduleName, int msgId, JSONObject content) {
        this.moduleName = moduleName;
        this.msgId = msgId;
        this.content = content;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getMsgId() {
        return msgId;
    }

    public JSONObject getContent() {
        return content;
    }
}
