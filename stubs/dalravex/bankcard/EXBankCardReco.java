/*
 * Stand-in for the EXBankCardReco bank-card recognition engine (a native library that no registry
 * serves). Reading a card number off a picture is no served package's work, so this is a plain
 * stand-in: a card is a picture whose number stands in it as a QR code, read with
 * com.google.zxing:core (DALRAVEXEngine.readCode); the whole picture is the card. The bank behind a
 * number is looked up by its leading digits (BIN) in bin_table.txt beside this file. It carries no
 * licence: the signature check always refuses, and the validity date in its version lies in the
 * past, so BankManager.isBate() answers demo.
 */
package dalravex.bankcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalravex.exocrengine.DALRAVEXEngine;

public class EXBankCardReco {

    private static final String VERSION = "EXBANKCARD STAND-IN 1.0;VALID2020-12-31";
    private static final Charset GBK = Charset.forName("GBK");

    /** Bank info: bank name, card name and card type, zero-padded GBK fields. */
    private static final int BANK_LEN = 64, NAME_LEN = 32, TYPE_LEN = 32;
    private static final int INFO_LEN = BANK_LEN + NAME_LEN + TYPE_LEN;
    /** A recognition result: the card number (ASCII digits, zero-padded), then the bank info. */
    private static final int NUMBER_LEN = 32;
    private static final int RESULT_LEN = NUMBER_LEN + INFO_LEN;

    private static List<String[]> binTable;

    /**
     * Writes the version text, "name;VALIDyyyy-MM-dd", zero-terminated into buffer.
     * @return 0
     */
    public static int nativeGetVersion(byte[] buffer) {
        byte[] text = VERSION.getBytes(GBK);
        int n = Math.min(text.length, buffer.length - 1);
        System.arraycopy(text, 0, buffer, 0, n);
        buffer[n] = 0;
        return 0;
    }

    /**
     * The app's signing licence check. No licence exists for the stand-in.
     * @return -1, always
     */
    public static int nativeCheckSignature(Context context) {
        return -1;
    }

    /**
     * Looks up the bank of a card number: the leading digits of the first inSize bytes of in
     * (spaces skipped, reading stops at any other byte).
     * @return 0 with bank name (64 bytes), card name (32) and card type (32) written as GBK into
     * out; -1 when no BIN of the table starts the number or out holds fewer than 128 bytes
     */
    public static int nativeQueryBankInfo(byte[] in, int inSize, byte[] out, int outSize) {
        if (in == null || out == null || Math.min(outSize, out.length) < INFO_LEN) {
            return -1;
        }
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < Math.min(inSize, in.length); i++) {
            if (in[i] >= '0' && in[i] <= '9') {
                number.append((char) in[i]);
            } else if (in[i] != ' ') {
                break;
            }
        }
        String[] row = null;
        for (String[] r : binTable()) {
            if (number.toString().startsWith(r[0]) && (row == null || r[0].length() > row[0].length())) {
                row = r;
            }
        }
        if (row == null) {
            return -1;
        }
        Arrays.fill(out, 0, INFO_LEN, (byte) 0);
        put(out, 0, BANK_LEN, row[1]);
        put(out, BANK_LEN, NAME_LEN, row[2]);
        put(out, BANK_LEN + NAME_LEN, TYPE_LEN, row[3]);
        return 0;
    }

    /**
     * Recognises a bank card in a still image: a card number of 13 to 19 digits in a QR code.
     * orientation and mode are not used (a QR code reads in any orientation).
     * @return the card image (a copy of the picture; rects gets its left, top, right, bottom), or
     * null when the picture holds no card number; the number and its bank info go into result,
     * their byte count into resultLength[0]
     */
    public static Bitmap nativeRecoStillImage2(Bitmap bitmap, int orientation, int mode, byte[] result,
                                               int resultSize, int[] resultLength, int[] rects) {
        if (bitmap == null || Math.min(resultSize, result.length) < RESULT_LEN) {
            return null;
        }
        String code = DALRAVEXEngine.readCode(bitmap);
        String number = code == null ? "" : code.replaceAll("\\s", "");
        if (!number.matches("[0-9]{13,19}")) {
            return null;
        }
        Arrays.fill(result, 0, RESULT_LEN, (byte) 0);
        put(result, 0, NUMBER_LEN, number);
        byte[] in = number.getBytes(StandardCharsets.US_ASCII);
        byte[] info = new byte[INFO_LEN];
        if (nativeQueryBankInfo(in, in.length, info, INFO_LEN) == 0) {
            System.arraycopy(info, 0, result, NUMBER_LEN, INFO_LEN);
        }
        resultLength[0] = RESULT_LEN;
        rects[0] = 0;
        rects[1] = 0;
        rects[2] = bitmap.getWidth();
        rects[3] = bitmap.getHeight();
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Decodes a recognition result of nativeRecoStillImage2 into info: strNumbers and the bank
     * fields (empty when the number's bank is unknown).
     * @return false when length is short of a result or it holds no number
     */
    public static boolean DecodeResultV2(byte[] buffer, int length, EXBankCardInfo info) {
        if (info == null || buffer == null || Math.min(length, buffer.length) < RESULT_LEN) {
            return false;
        }
        String number = get(buffer, 0, NUMBER_LEN);
        if (number.isEmpty()) {
            return false;
        }
        info.strNumbers = number;
        info.strBankName = get(buffer, NUMBER_LEN, BANK_LEN);
        info.strCardName = get(buffer, NUMBER_LEN + BANK_LEN, NAME_LEN);
        info.strCardType = get(buffer, NUMBER_LEN + BANK_LEN + NAME_LEN, TYPE_LEN);
        return true;
    }

    private static void put(byte[] buffer, int offset, int size, String text) {
        byte[] bytes = text.getBytes(GBK);
        System.arraycopy(bytes, 0, buffer, offset, Math.min(bytes.length, size - 1));
    }

    private static String get(byte[] buffer, int offset, int size) {
        int end = offset;
        while (end < offset + size && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, offset, end - offset, GBK);
    }

    /** Rows of bin_table.txt: BIN, bank, card name, card type. */
    private static synchronized List<String[]> binTable() {
        if (binTable != null) {
            return binTable;
        }
        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = EXBankCardReco.class.getResourceAsStream("bin_table.txt");
        if (in == null) {
            throw new IllegalStateException("bin_table.txt missing from the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.trim().split(",");
                if (row.length == 4 && !line.startsWith("#")) {
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bin_table.txt unreadable", e);
        }
        binTable = rows;
        return rows;
    }
}
