package com.jalvirex.mobile.account.idscaner.data;

/**
 * 上传接口返回的证件照存储信息（results[0]）
 */
public class IdentityCard {

    private String filepath;
    private String secret;

    public String getFilepath() {
        return filepath;
    }

    public String getSecret() {
        return secret;
    }
}
