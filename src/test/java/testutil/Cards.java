/*
 * Builds test images and card data: qr() draws text as a black-and-white QR code ARGB bitmap, and
 * nv21() converts a bitmap into the NV21 bytes a camera preview callback delivers. idFront() and
 * idBack() build the key=value text of the two ID-card sides, with isComplete set to 1 when
 * occluded is true.
 */
package testutil;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.EnumMap;
import java.util.Map;

/** Cards as pictures: a QR code of the card's fields. ID format: "key=value" lines (type 1 front/2 back, isComplete 1 = occluded, cardnum, name, sex, nation, birth, address, office, validdate yyyyMMdd-yyyyMMdd); createBitmap pixels, so any GraphicsMode; the ID live scan's preview is 320x240. */
public class Cards {
    public static Bitmap qr(String text, int width, int height) {
        try {
            // UTF-8 is set so the Chinese field values encode correctly. The margin is a 2-module
            // quiet zone around the code.
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);
            // QRCodeWriter scales the code to the requested width and height; encoding errors are
            // rethrown as IllegalStateException.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] px = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) px[y * width + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(px, 0, width, 0, 0, width, height);
            return b;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] nv21(Bitmap b) {
        // uv is where the chroma plane starts, right after the w*h luma bytes.
        int w = b.getWidth(), h = b.getHeight(), uv = w * h;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // One luma byte per pixel plus one V/U pair per 2x2 block; for 640x480 that is 307200 +
        // 153600 = 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                // Limited-range BT.601 luma in fixed point: white gives ((220*255 + 128) >> 8) +
                // 16 = 235, and black gives 16.
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                // Chroma is sampled from the top-left pixel of each 2x2 block. Each chroma row
                // holds w bytes of interleaved pairs, so the pair for (x, y) sits at uv + (y/2)*w
                // + x.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y >> 1) * w + x;
                    // NV21 stores V before U. For any grey pixel, including black and white, both
                    // values come out as 128.
                    out[i] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        return out;
    }

    public static String idFront(boolean occluded) {
        return "type=1\nisComplete=" + (occluded ? 1 : 0) + "\nname=张三\nsex=男\nnation=汉\nbirth=19491231"
                + "\ncardnum=11010519491231002X\naddress=北京市朝阳区示例路1号";
    }

    public static String idBack(boolean occluded) {
        return "type=2\nisComplete=" + (occluded ? 1 : 0) + "\noffice=北京市公安局朝阳分局\nvaliddate=20200101-20400101";
    }
}
