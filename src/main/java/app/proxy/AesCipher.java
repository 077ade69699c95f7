/*
 * Encrypts and decrypts strings with AES in GCM mode, carrying ciphertext and IV as Base64 text.
 * encrypt lets the cipher pick a fresh IV, appends it to the caller's StringBuilder and returns
 * the ciphertext. decrypt needs that IV and the same key. Plaintext is padded with spaces before
 * encryption and trimmed after decryption. One Cipher object is reused for every call, so calls on
 * one instance must not run concurrently.
 */
package app.proxy;

import android.util.Base64;

import com.belrazo.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private final static String TAG = "AESEncodeDecode";
    private final SecretKeySpec keySpec;
    /**
     * Left null when the transformation cannot be obtained; encrypt and decrypt then fail inside
     * their try blocks and throw.
     */
    private Cipher cipher;

    private static String padPlaintext(String plaintext) {
        // Always adds 1 to 16 spaces, a whole block even when the length is already a multiple.
        // For example, 5 characters get 11 spaces and 16 characters get 16. It counts chars, not
        // encoded bytes.
        int paddingLength = 16 - (plaintext.length() % 16);

        for (int i = 0; i < paddingLength; i++) {
            plaintext += " ";
        }

        return plaintext;
    }

    /**
     * The key must have a length AES accepts, such as 16, 24 or 32 bytes, or cipher.init rejects
     * it.
     */
    public AesCipher(byte[] key) throws Exception {
        if (key == null) {
            throw new Exception("Key is null");
        }
        keySpec = new SecretKeySpec(key, "AES");
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * iv must be the string encrypt appended; null or empty ciphertext is rejected before any
     * decoding.
     */
    public String decrypt(String cipherText, String iv) throws Exception {
        if (cipherText == null || cipherText.length() == 0) {
            throw new Exception("Empty string");
        }
        byte[] decryptedText;
        try {
            // 128 is the GCM tag length in bits. doFinal throws when the tag check fails, as with
            // a wrong key, a wrong IV or altered ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)));
            byte[] cipherBytes = Base64.decode(cipherText, Base64.DEFAULT);
            decryptedText = cipher.doFinal(cipherBytes);
            // Only the trailing padding spaces are removed. Trailing spaces that belonged to the
            // original text cannot be told apart from padding and are removed too. The bytes are
            // decoded with the platform default charset, as in encrypt.
            return new String(decryptedText).replaceAll(" +\\z", "");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    public String encrypt(String plainText, StringBuilder iv) throws Exception {
        if (plainText == null || plainText.length() == 0) {
            throw new Exception("Empty string");
        }
        byte[] encryptedText, cipherText;
        try {
            // Initializing without parameters makes the provider generate a random IV, which getIV
            // then reads back.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // Base64.DEFAULT output ends in a newline, which decode ignores.
            iv.append(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            cipherText = padPlaintext(plainText).getBytes();
            encryptedText = cipher.doFinal(cipherText);
            return Base64.encodeToString(encryptedText, Base64.DEFAULT);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
}
