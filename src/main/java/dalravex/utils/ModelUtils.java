/*
 * Reports whether the device is one of a fixed list of foldable models. The manufacturer must
 * match first, then Build.MODEL is compared case-insensitively with each listed name.
 */
package dalravex.utils;

import android.os.Build;

/**
 * 机型判断
 */
public class ModelUtils {

    /** OPPO 折叠屏机型（Find N 系列） */
    private static final String[] OPPO_FOLD_MODELS = {"PEUM00", "PGU110", "PHN110"};

    public static boolean isOPPOFold() {
        if (!"OPPO".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        for (String model : OPPO_FOLD_MODELS) {
            if (model.equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }
}
