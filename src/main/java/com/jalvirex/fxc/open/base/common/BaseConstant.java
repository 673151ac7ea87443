/*
 * Holds the intent extra key under which TransParams travel between pages.
 */
package com.jalvirex.fxc.open.base.common;

public class BaseConstant {

    /**
     * intent 中插件参数（TransParams）的键
     */
    public static final String INTENT_TRANS_PARAMS = "intent_trans_params";
}
