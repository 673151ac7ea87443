/*
 * Returns one fixed product identifier string through a static getter.
 */
package com.garrador.utils;

public final class VersionUtils {

    /** 授权文件所绑定的产品标识 */
    private static final String PRODUCT_ID = "garrador-live-android";

    private VersionUtils() {
    }

    public static String getProductID() {
        return PRODUCT_ID;
    }
}
