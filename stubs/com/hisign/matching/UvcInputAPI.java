/*
 * Stand-in for com.hisign.matching.UvcInputAPI (native, not served by any registry): the frame
 * mirror that the SDK calls on every preview frame.
 */
package com.hisign.matching;

public final class UvcInputAPI {

    private UvcInputAPI() {
    }

    /**
     * Mirrors an NV21 frame in place, left to right as the picture is seen after turning it by
     * rotation: for 90 or 270 degrees the rows swap top to bottom, otherwise each row reverses.
     *
     * @param mirror 0 leaves the frame as it is
     * @return 0, or -1 when data is not a width x height NV21 frame
     */
    public static int UVCYuvSPMirror(int width, int height, byte[] data, int rotation, int mirror) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return -1;
        }
        if (mirror == 0) {
            return 0;
        }
        if (rotation % 180 != 0) {
            swapRows(data, 0, width, height);
            swapRows(data, width * height, width, height / 2);
        } else {
            for (int y = 0; y < height; y++) {
                reverse(data, y * width, width, 1);
            }
            for (int y = 0; y < height / 2; y++) {
                reverse(data, width * height + y * width, width, 2);
            }
        }
        return 0;
    }

    private static void swapRows(byte[] data, int offset, int width, int rows) {
        byte[] tmp = new byte[width];
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            int a = offset + top * width;
            int b = offset + bottom * width;
            System.arraycopy(data, a, tmp, 0, width);
            System.arraycopy(data, b, data, a, width);
            System.arraycopy(tmp, 0, data, b, width);
        }
    }

    /** reverses the order of the groups of size bytes in a row, keeping each group's bytes */
    private static void reverse(byte[] data, int offset, int length, int size) {
        for (int a = offset, b = offset + length - size; a < b; a += size, b -= size) {
            for (int k = 0; k < size; k++) {
                byte t = data[a + k];
                data[a + k] = data[b + k];
                data[b + k] = t;
            }
        }
    }
}
