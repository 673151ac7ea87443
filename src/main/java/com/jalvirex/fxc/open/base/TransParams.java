/*
 * Flattens the plug-in JSON into a serializable string map so it can travel in an intent, and
 * exposes getters over known keys. Every value is stored as text through optString, so numbers and
 * flags come back as strings. Getters return null for absent keys, except the ones that parse with
 * a default.
 */
package com.jalvirex.fxc.open.base;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 插件参数（H5 调用插件时传入的 JSON），随 intent 在页面间传递。
 */
public class TransParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * HashMap is Serializable, which keeps the whole object usable as an intent extra.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    public TransParams(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns any JSON value into its text form; for example, the number 2 becomes
            // "2".
            params.put(key, json.optString(key));
        }
    }

    private String get(String key) {
        return params.get(key);
    }

    /**
     * 证件类型："4" 人像面，"5" 国徽面，"4,5" 两面
     */
    public String getImgType() {
        return get("img_type");
    }

    public String getIsAlbum() {
        return get("isAlbum");
    }

    public String getIsTake() {
        return get("isTake");
    }

    public String getTopTips() {
        return get("topTips");
    }

    public String getBottomTips() {
        return get("bottomTips");
    }

    /**
     * 扫描超时时间，单位秒
     */
    public String getTimeOut() {
        return get("timeOut");
    }

    public String getIsNeedSample() {
        return get("isNeedSample");
    }

    /**
     * 上传方式：1 插件自己上传（默认），2 由 app 上传
     */
    public int getIsAppUpload() {
        // A missing or non-numeric value gives 1; " 2 " parses to 2 after trimming.
        return parseInt(get("isAppUpload"), 1);
    }

    public String getIsCheckComplete() {
        return get("isCheckComplete");
    }

    public String getIsCheckIncomplete() {
        return get("isCheckIncomplete");
    }

    public boolean getIsNeedOcrAffirmView() {
        // Only the exact text "1" counts as true; "true" or " 1" give false.
        return "1".equals(get("isNeedOcrAffirmView"));
    }

    public String getFileUploadKey() {
        return get("fileUploadKey");
    }

    /**
     * 上传地址
     */
    public String getUrl() {
        return get("url");
    }

    public String getModuleName() {
        return get("moduleName");
    }

    /**
     * 照片压缩的目标大小，单位 KB，0 表示不压缩
     */
    public int getCompressSize() {
        // A missing or non-numeric value gives 0.
        return parseInt(get("compressSize"), 0);
    }

    public String getUserId() {
        return get("userId");
    }

    /**
     * 上传请求的参数：全部插件参数的副本
     */
    public HashMap<String, String> createParameterMap() {
        // A fresh copy, so callers can add request fields without changing these parameters.
        return new HashMap<String, String>(params);
    }

    private static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
