/*
 * Stand-in for the DALRAVEX ID-card OCR engine (a native library that no registry serves).
 * Character recognition of a card is no served package's work, so this is a plain stand-in:
 * a card is a picture that carries its fields as a QR code, read with com.google.zxing:core from
 * the bitmap's pixels. The code's text is "key=value" lines with the keys of EXIDCardResult
 * (type 1 portrait side / 2 emblem side, isComplete, cardnum, name, sex, nation, birth, address,
 * office, validdate); those fields are written as the engine's GBK text. A picture with no such
 * code is no card (null). The stand-in carries no licence: its validity date is fixed in the past,
 * so the demo check always answers demo.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class DALRAVEXEngine {

    /** Fields the engine reports, in the order it writes them. */
    private static final String[] FIELDS = {"type", "isComplete", "cardnum", "name", "sex",
            "nation", "birth", "address", "office", "validdate"};

    private static final String VERSION = "DALRAVEX IDCARD STAND-IN 1.0;VALID2026-01-01";

    /**
     * Sets the card-image extraction mode (flag bits) and margin. This stand-in crops nothing:
     * the whole picture is the card, so the mode changes no result.
     */
    public static int nativeSetExtractImageMode2(int mode, int margin) {
        return 0;
    }

    /**
     * Writes the version text, "name;VALIDyyyy-MM-dd", zero-terminated into buffer.
     * @return 0
     */
    public static int nativeGetVersion(byte[] buffer) {
        byte[] text = VERSION.getBytes(Charset.forName("GBK"));
        int n = Math.min(text.length, buffer.length - 1);
        System.arraycopy(text, 0, buffer, 0, n);
        buffer[n] = 0;
        return 0;
    }

    /**
     * Recognises an ID card in a still image.
     * rotate and tryHard are not used by the stand-in; confidence is left as given.
     * @return the card image (a copy of the picture), or null when it holds no card; the fields go
     * into buffer as zero-terminated GBK text of at most size bytes
     */
    public static Bitmap nativeRecoIDCardV3StillImage(Bitmap image, int rotate, int tryHard,
                                                      byte[] buffer, int size, int[] confidence) {
        if (image == null) {
            return null;
        }
        String code = readCode(image);
        if (code == null) {
            return null;
        }
        Map<String, String> fields = new java.util.HashMap<String, String>();
        for (String line : code.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        String type = fields.get("type");
        if (!"1".equals(type) && !"2".equals(type)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String key : FIELDS) {
            if (fields.containsKey(key)) {
                text.append(key).append('=').append(fields.get(key)).append('\n');
            }
        }
        byte[] bytes = text.toString().getBytes(Charset.forName("GBK"));
        int n = Math.min(bytes.length, Math.min(size, buffer.length) - 1);
        System.arraycopy(bytes, 0, buffer, 0, n);
        buffer[n] = 0;
        return image.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Reads the QR code in a picture from its pixels.
     * @return the code's text, or null when there is none
     */
    public static String readCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
