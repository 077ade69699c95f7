package app.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The cipher a biometric prompt unlocks: AES/CBC with a key kept in the Android key store that
 * only a successful fingerprint or face check may use. Encrypting creates a fresh key (the IV it
 * picks is stored by the caller); decrypting uses the stored IV with the existing key.
 */
final class ActionLabels {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "mx_biometric_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    BiometricPrompt.CryptoObject createPromptCryptoObject(byte[] iv, int mode) throws Exception {
        return new BiometricPrompt.CryptoObject(createCipher(mode, iv));
    }

    FingerprintManager.CryptoObject createFingerprintCryptoObject(int mode, byte[] iv) throws Exception {
        return new FingerprintManager.CryptoObject(createCipher(mode, iv));
    }

    private Cipher createCipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, createKey());
        } else {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        }
        return cipher;
    }

    private SecretKey createKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        return generator.generateKey();
    }
}
