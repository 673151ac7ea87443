package com.jalvirex.fxc.open.base.tools;

import android.content.Context;

public class ResourceUtil {

    /**
     * 按名称读取字符串资源，找不到时返回 null
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
