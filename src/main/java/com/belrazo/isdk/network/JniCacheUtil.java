/*
 * Static entry point that passes key and data unchanged to CryptoUtil.hmacSha256Base64.
 */
package com.belrazo.isdk.network;

import app.util.CryptoUtil;

public class JniCacheUtil {

    public static String hmac_sha256_base64(String byteKey, String data) {
        return CryptoUtil.hmacSha256Base64(byteKey, data);
    }
}
