package com.jalvirex.fxc.open.base.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtils {

    /**
     * 保存图片到 pathAndName[0] 目录下的 pathAndName[1] 文件。
     *
     * @param compressSize 目标大小（KB），逐步降低质量直到不超过它；0 或负数不压缩
     * @param format       图片格式，null 为 JPEG
     * @return 文件路径，失败返回 null
     */
    public static String saveBitmap(Bitmap bitmap, int compressSize, Bitmap.CompressFormat format, String[] pathAndName) {
        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(format, quality, out);
        while (compressSize > 0 && out.size() > compressSize * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(format, quality, out);
        }
        return saveBytes(out.toByteArray(), pathAndName);
    }

    /**
     * 把字节写入 pathAndName[0] 目录下的 pathAndName[1] 文件，返回文件路径，失败返回 null
     */
    public static String saveBytes(byte[] data, String[] pathAndName) {
        File dir = new File(pathAndName[0]);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, pathAndName[1]);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取图片文件，失败返回 null
     */
    public static Bitmap loadBitmapWithFile(String path) {
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
