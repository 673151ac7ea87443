/*
 * Copies launch settings from a Bundle into the static ValueUtils fields through one shared
 * instance. Each call rewrites every field, so a key missing from the Bundle resets that setting
 * to its default rather than keeping the earlier value.
 */
package com.garrador.utils;

import android.os.Bundle;

import com.garrador.data.ValueUtils;

/**
 * 把启动参数 comprehensive_set 写入 ValueUtils；缺少的键取默认值。
 */
public final class ToolUtils {

    private static final ToolUtils INSTANCE = new ToolUtils();

    private ToolUtils() {
    }

    public static ToolUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @param set       启动参数
     * @param actionNum 选取的动作个数，-1 为全部
     */
    public void applySettings(Bundle set, int actionNum) {
        ValueUtils.setActions(set.getString("actions", "1,2,3,4"));
        ValueUtils.setSelectActionsNum(String.valueOf(actionNum));
        ValueUtils.setRandomable(set.getBoolean("isRandomable", true));
        // The Bundle key is spelled "singleActionDectTime"; any other spelling falls back to 10.
        ValueUtils.setSingleActionDetectTime(set.getInt("singleActionDectTime", 10));
        ValueUtils.setMaxImgNum(set.getInt("maxImgNum", 3));
        ValueUtils.setWaterable(set.getBoolean("isWaterable", false));
        // No default is given here, so a missing key stores null.
        ValueUtils.setWaterTitle(set.getString("waterTitle"));
        ValueUtils.setWaterPositions(set.getString("waterPositions"));
        ValueUtils.setDistinguishReason(set.getBoolean("isDistingguishReason", false));
        ValueUtils.setAddRectable(set.getBoolean("isAddRectable", false));
        ValueUtils.setPgpSaveSdcard(set.getBoolean("isPgpSaveSdcard", false));
    }
}
