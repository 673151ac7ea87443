/*
 * Wraps a byte stream in one OpenPGP literal data packet with Bouncy Castle's generator, and names
 * the packet's file from the image type.
 */
package com.garrador.utils;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * 把图片打成 OpenPGP 文字数据包（literal data packet, RFC 4880 5.9）。
 */
public final class PgpUtil {

    private PgpUtil() {
    }

    /**
     * @param length 输入的字节数
     * @param type   图片类型，用作包内文件名的扩展名
     * @return 打包成功为 true
     */
    public static boolean buildPGPFromStream(InputStream in, OutputStream out, long length, String type) {
        PGPLiteralDataGenerator generator = new PGPLiteralDataGenerator();
        // Example: type "JPG" gives the name face.jpg; Locale.ROOT keeps the lowercasing
        // independent of the device locale.
        String name = "face." + type.toLowerCase(Locale.ROOT);
        // The declared length goes into the packet header, so it must equal the number of bytes
        // the loop copies. Closing the packet stream completes the packet, and an IOException from
        // that close also returns false.
        try (OutputStream packet = generator.open(out, PGPLiteralData.BINARY, name, length, new Date())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                packet.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("PgpUtil", "build PGP failed: " + e.getMessage());
            return false;
        }
    }
}
