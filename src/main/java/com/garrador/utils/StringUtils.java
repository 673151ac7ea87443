/*
 * Parses separated integer lists and tests whether text carries a real value.
 */
package com.garrador.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** "1,2, 3" -> {1, 2, 3}; 逗号、分号或空白分隔 */
    public static int[] stringToInts(String text) {
        // Null or blank text gives an empty array; any part that is not a number throws
        // NumberFormatException.
        if (text == null || text.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = text.trim().split("[,;\\s]+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    public static boolean isNotNull(String text) {
        // Blank text and the word "null" in any case count as absent, so " NULL " is treated as
        // missing.
        return text != null && !text.trim().isEmpty() && !"null".equalsIgnoreCase(text.trim());
    }
}
