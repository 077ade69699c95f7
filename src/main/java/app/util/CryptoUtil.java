/*
 * Computes an HMAC-SHA256 signature of data under key and returns it as URL-safe Base64 without
 * newlines or its trailing '='. A missing algorithm or rejected key is logged and turns into a
 * null result.
 */
package app.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String hmacSha256Base64(String data, String key)
    {
        String digest;
        try
        {

            // Key and data are turned into bytes with the platform default charset.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            digest = encodeBase64Url(mac.doFinal(data.getBytes()));

        } catch (NoSuchAlgorithmException | InvalidKeyException e)
        {
            NativeLogger.logWarn("CryptoUtil", e.getMessage());
            digest = null;
        }

        return digest;
    }

    public static String stripBase64Padding(String value)
    {
        if(StringUtils.isNullOrEmpty(value))
        {
            return value;
        }

        // Newlines are removed because Base64 wraps long output when NO_WRAP is not given; only
        // one trailing '=' is dropped, so a value ending in "==" keeps one.
        value = value.replace("\n", "");

        if(value.endsWith("="))
        {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    public static String encodeBase64Url(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        // Flag 8 is Base64.URL_SAFE, which uses '-' and '_' in place of '+' and '/'. A 32-byte
        // HMAC encodes to 44 characters ending in one '=', which stripping cuts to 43.
        return stripBase64Padding(Base64.encodeToString(bytes, 8));
    }
}
