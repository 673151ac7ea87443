package com.jalvirex.fxc.open.base.tools;

import android.os.Environment;

import java.io.IOException;

public class DirectoryLoader {

    /**
     * 外部存储根目录，未挂载时抛出 IOException
     */
    public static String getExtSDCardPath() throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("external storage not mounted");
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
