/*
 * Handles files under an app cache folder and converts camera frames to JPEG. init must run first
 * to set cachePath, which every generated path starts from. savePicByBlur turns a raw NV21 preview
 * frame into an upright bitmap using CameraUtils.dataRotation and records its path in a shared
 * list. addWatermark reads an image back with imageToByte, draws text on a copy and swaps it in
 * through a temporary file. deleteFile clears files or folder contents, optionally filtered by
 * suffix.
 */
package com.garrador.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源查找与图片文件读写。
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private static String cachePath;
    /** savePicByBlur 保存过的图片路径 */
    private static final List<String> picPath = new ArrayList<>();
    /**
     * Name counters for generated files; they only increase unless reset through their setters,
     * and after a reset names repeat and overwrite older files.
     */
    private static int mSaveBitmapIndex;
    private static int tmpIndex;

    private FileUtils() {
    }

    public static void init(Context context) {
        cachePath = context.getCacheDir().getPath() + "/htjc_tmp/";
    }

    public static String getCachePath() {
        return cachePath;
    }

    /**
     * 按类型与名称查资源 id；R 生成在应用的包名下，所以用 context 的包名查找。
     */
    public static int getResIdByTypeAndName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void setmSaveBitmapIndex(int index) {
        mSaveBitmapIndex = index;
    }

    public static void setTmpIndex(int index) {
        tmpIndex = index;
    }

    public static List<String> getPicPath() {
        return picPath;
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 把一帧预览（NV21，640x480）按相机的数据旋转角转正后存为 JPEG；路径总会加入 getPicPath()，
     * 保存失败时该路径没有文件。
     *
     * @param fileName 缓存目录下的文件名，null 时按序号命名
     */
    public static void savePicByBlur(byte[] nv21, String fileName) {
        int w = CameraUtils.PREVIEW_WIDTH;
        int h = CameraUtils.PREVIEW_HEIGHT;
        // An explicit fileName bypasses the counter, which advances only for generated names such
        // as pic_0.jpg, then pic_1.jpg.
        String path = cachePath + (fileName != null ? fileName : "pic_" + (mSaveBitmapIndex++) + ".jpg");
        // Added before the input is checked, so each call leaves an entry even when no file is
        // written.
        picPath.add(path);
        // NV21 needs a full luma plane plus a half-size chroma plane: 640 * 480 * 3 / 2 = 460800
        // bytes.
        if (nv21 == null || nv21.length < w * h * 3 / 2) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(nv21, w, h), w, h, Bitmap.Config.ARGB_8888);
        // Rotating by 90 or 270 turns the output into 480x640; filter=true smooths the resample.
        if (CameraUtils.dataRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(CameraUtils.dataRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }
        writeJpeg(bitmap, path);
    }

    private static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Two luma rows share one chroma row, and the chroma rows start after the 640x480 luma
            // plane; (y >> 1) picks the shared row.
            int uvRow = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xFF;
                // In NV21 each chroma pair is V then U and covers two pixels, so x & ~1 rounds x
                // down to the start of the pair.
                int v = (nv21[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                // Fixed-point conversion scaled by 1024, e.g. 1436/1024 ≈ 1.402. Example: luma 100
                // and v = 20 give r = 100 + (28720 >> 10) = 128.
                int r = clamp(luma + (1436 * v >> 10));
                int g = clamp(luma - ((352 * u + 731 * v) >> 10));
                int b = clamp(luma + (1815 * u >> 10));
                argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        // Keeps each channel in 0..255 before it is packed into one opaque ARGB int.
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private static boolean writeJpeg(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // Creates the parent folder when it is missing; if that fails, the write stops before any
        // stream is opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90; this returns compress's own result, so false can mean an encoding
            // failure without an exception.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /** 读出整个文件；没有或读失败时为 null */
    public static byte[] imageToByte(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the file length so the buffer does not regrow for typical files; the loop
            // still reads until end of stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "read " + path + " failed: " + e.getMessage());
            return null;
        }
    }

    public static boolean saveImageByByteAndPath(byte[] data, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // A null array or a parent folder that cannot be created returns false without touching
        // the file.
        if (data == null || (dir != null && !dir.exists() && !dir.mkdirs())) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 在图片上写水印文字。
     *
     * @param outPath   输出路径，null 时覆盖原图
     * @param positions 文字基线位置 {x, y}（像素），缺省为左下角
     */
    public static boolean addWatermark(String srcPath, String outPath, String title, int[] positions) {
        byte[] data = imageToByte(srcPath);
        Bitmap source = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (source == null) {
            return false;
        }
        // A decoded bitmap may be immutable, so the text is drawn on a mutable ARGB copy.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text height is a twentieth of the width with a floor of 16: a 640-wide image gives 32, a
        // 240-wide one gives 16.
        paint.setTextSize(Math.max(16, bitmap.getWidth() / 20));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // positions needs at least two values; otherwise the text sits 10 px from the left edge
        // and 10 px above the bottom.
        float x = positions != null && positions.length >= 2 ? positions[0] : 10;
        float y = positions != null && positions.length >= 2 ? positions[1] : bitmap.getHeight() - 10;
        canvas.drawText(title, x, y, paint);
        // The result goes to a temporary file first, so a failed encode leaves the target
        // untouched.
        String tmp = cachePath + "tmp_" + (tmpIndex++) + ".jpg";
        if (!writeJpeg(bitmap, tmp)) {
            return false;
        }
        File target = new File(outPath != null ? outPath : srcPath);
        // An existing target is deleted first; the method returns true only when both the delete
        // and the rename succeed.
        return (!target.exists() || target.delete()) && new File(tmp).renameTo(target);
    }

    /**
     * 删除 path（文件，或目录下的所有文件与子目录）；suffix 不为 null 时只删名字以它结尾的文件。
     */
    public static void deleteFile(String path, String suffix) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // The folder at path itself is never deleted, only its contents.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteFile(child.getPath(), suffix);
                        // This succeeds only once the recursion has emptied the subfolder; with a
                        // suffix, subfolders that keep other files remain.
                        child.delete();
                    } else if (suffix == null || child.getName().endsWith(suffix)) {
                        child.delete();
                    }
                }
            }
        } else if (file.isFile() && (suffix == null || file.getName().endsWith(suffix))) {
            file.delete();
        }
    }
}
