/*
 * Holds the liveness-check settings in static fields with defaults. ToolUtils.applySettings
 * overwrites every field from the launch Bundle, and other code reads them through the getters.
 * The fields have no synchronization, so the writes are expected to finish before any reader runs.
 * Several values stay in text form (action list, selection count, watermark position) and are left
 * for the reader to parse.
 */
package com.garrador.data;

/**
 * 活体检测的配置项，由 ToolUtils.applySettings 从启动参数写入。
 */
public final class ValueUtils {

    /**
     * Same default that ToolUtils.applySettings uses when the Bundle has no "actions" key; this
     * form parses with StringUtils.stringToInts to {1, 2, 3, 4}.
     */
    private static String actions = "1,2,3,4";
    /**
     * Kept as text: ToolUtils stores String.valueOf of its int argument here, so -1 arrives as
     * "-1".
     */
    private static String selectActionsNum = "-1";
    private static boolean randomable = true;
    private static int singleActionDetectTime = 10;
    private static int maxImgNum = 3;
    /**
     * The watermark fields stay false and null until applySettings runs; waterTitle and
     * waterPositions also stay null when the Bundle lacks their keys.
     */
    private static boolean waterable;
    private static String waterTitle;
    /**
     * The "x,y" text parses with StringUtils.stringToInts into the two-value int[] that
     * FileUtils.addWatermark takes as positions.
     */
    private static String waterPositions;
    /**
     * The field name is spelled as it stands, while the getter and setter use the other spelling;
     * ToolUtils reads the Bundle key "isDistingguishReason".
     */
    private static boolean distingguishReason;
    private static boolean addRectable;
    private static boolean pgpSaveSdcard;

    private ValueUtils() {
    }

    /** 动作代码，逗号分隔：0 注视，1 摇头，2 点头，3 张嘴，4 眨眼 */
    public static String getActions() {
        return actions;
    }

    public static void setActions(String value) {
        actions = value;
    }

    /** 选取的动作个数，"-1" 为全部 */
    public static String getSelectActionsNum() {
        return selectActionsNum;
    }

    public static void setSelectActionsNum(String value) {
        selectActionsNum = value;
    }

    public static boolean isRandomable() {
        return randomable;
    }

    public static void setRandomable(boolean value) {
        randomable = value;
    }

    /** 进度条每一步（共 1000 步）的毫秒数 */
    public static int getSingleActionDetectTime() {
        return singleActionDetectTime;
    }

    public static void setSingleActionDetectTime(int value) {
        singleActionDetectTime = value;
    }

    /** 缓存的人脸图片数 */
    public static int getMaxImgNum() {
        return maxImgNum;
    }

    public static void setMaxImgNum(int value) {
        maxImgNum = value;
    }

    public static boolean isWaterable() {
        return waterable;
    }

    public static void setWaterable(boolean value) {
        waterable = value;
    }

    public static String getWaterTitle() {
        return waterTitle;
    }

    public static void setWaterTitle(String value) {
        waterTitle = value;
    }

    /** 水印位置 "x,y"（图片像素） */
    public static String getWaterPositions() {
        return waterPositions;
    }

    public static void setWaterPositions(String value) {
        waterPositions = value;
    }

    public static boolean isDistinguishReason() {
        return distingguishReason;
    }

    public static void setDistinguishReason(boolean value) {
        distingguishReason = value;
    }

    /** 结果图片是否用 PGP 打包 */
    public static boolean isAddRectable() {
        return addRectable;
    }

    public static void setAddRectable(boolean value) {
        addRectable = value;
    }

    public static boolean isPgpSaveSdcard() {
        return pgpSaveSdcard;
    }

    public static void setPgpSaveSdcard(boolean value) {
        pgpSaveSdcard = value;
    }
}
