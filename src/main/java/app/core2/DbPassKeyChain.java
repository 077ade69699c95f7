/*
 * Stores short secret strings in private SharedPreferences, encrypted with AES-GCM and filed under
 * an alias. Each entry is a comma-separated map: "a" holds the version of the key source that
 * encrypted it, and "b" and "c" hold the IV and the ciphertext as unpadded Base64. isEqual writes
 * an entry with the key source chosen at construction, normalize reads it back with the key source
 * that "a" names, and isValid deletes both the stored entry and its key. Keys come from the
 * Android Keystore on API 23 and later when it opens, otherwise from a key built from the package
 * name and the alias.
 */
package app.core2;

import androidx.collection.ArrayMap;
import keystore.KeyGenSpecFactory;
import keystore.NoOpUtil;
import meet.lookup.MeetLookup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.util.Log;

import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DbPassKeyChain implements MeetLookup {
    private static final String TAG = "j";
    private final Context context;
    private final CipherModule cipherModule;
    /**
     * Preference file "isdk_lock" in private mode; each alias is a preference key whose value is
     * the encoded map.
     */
    private final SharedPreferences prefs;

    /**
     * Uses the Keystore module on API 23 and later; on older devices, or when opening the Keystore
     * throws, it falls back to the package-name module, so cipherModule is never null.
     */
    public DbPassKeyChain(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("isdk_lock", Context.MODE_PRIVATE);
        CipherModule cipherModule = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipherModule = new AndroidKeyStoreCipher();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.cipherModule = (cipherModule == null) ? new LegacyKeyCipher(context) : cipherModule;
    }

    private static byte[] decodeBase64(String base64Text) {
        // NO_PADDING keeps '=' out of the text and the Base64 alphabet has no ',', so encoded
        // values never break the split in decodeMap; NO_WRAP keeps them on one line.
        return Base64.decode(base64Text, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Example: "a=101,b=X,c=Y," splits on ',' into three pairs (the trailing empty piece is
     * dropped by split) and gives {a=101, b=X, c=Y}; a piece without exactly one '=' is skipped,
     * and null or empty text gives an empty map.
     */
    private static Map<String, String> decodeMap(String mapText) {
        Map<String, String> ret = new ArrayMap<>();
        if (!TextUtils.isEmpty(mapText)) {
            String[] keys = mapText.split(",");
            if (keys.length != 0) {
                for (String key : keys) {
                    String pair[] = key.split("=");
                    if (pair.length == 2) {
                        ret.put(pair[0], pair[1]);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Every pair, the last included, is followed by a comma, e.g. {a=101, b=X} becomes
     * "a=101,b=X,"; decodeMap ignores the trailing comma.
     */
    private static String encodeMap(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            sb.append(key).append("=").append(map.get(key)).append(",");
        }
        return sb.toString();
    }

    /**
     * Deletes the entry and its key rather than checking it. An empty alias, nothing stored or an
     * unknown version returns false and leaves the preference in place.
     */
    @Override
    public boolean isValid(String key) {
        boolean ret = false;
        if (TextUtils.isEmpty(key)) {
            Log.d(TAG, "get cipher(alias={}) failed: empty key.", key);
        } else {
            String text = prefs.getString(key, null);
            Map<String, String> map = decodeMap(text);
            CipherModule userModule = getCipherModule(map.get("a"));
            if (userModule != null) {
                // The preference is removed first, so the result reflects only whether the key
                // source could drop its key.
                prefs.edit().remove(key).apply();
                ret = userModule.remove(key);
            } else {
                Log.d(TAG, "get cipher(alias={}) failed: no module to decryption.", key);
            }
        }
        Log.d(TAG, "RemoveDBPassFromKeyChain(alias={}): {}", key, ret);
        return ret;
    }

    /**
     * Encrypts value under the alias and stores it, returning true once written; an empty value
     * returns false and writes nothing.
     */
    @Override
    public boolean isEqual(String key, String value) {
        boolean ret = false;
        if (!TextUtils.isEmpty(value)) {
            SecretKey secretKey = cipherModule.get(key);
            if (secretKey != null) {
                Map<String, String> map = new ArrayMap<>();
                // Recording the version lets normalize pick the same kind of key later, even if a
                // later run falls back to the other module.
                map.put("a", cipherModule.getVersion());
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // No IV is supplied, so the cipher picks one at init; it is read back and
                    // stored because decryption needs the same one.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    map.put("b", encodeBase64(cipher.getIV()));
                    map.put("c", encodeBase64(cipher.doFinal(value.getBytes("UTF-8"))));
                    // apply() writes asynchronously, so true means the entry was queued in the
                    // preferences, not yet on disk.
                    prefs.edit().putString(key, encodeMap(map)).apply();
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "SetDBPassToKeyChain(alias={}): {}", key, ret);
        return ret;
    }

    /**
     * Returns the decrypted string, or "" on any failure. The do-while(false) lets each check
     * break out to the single log line and return.
     */
    @Override
    public String normalize(String key) {
        String ret = "";
        do {
            if (TextUtils.isEmpty(key)) {
                Log.d(TAG, "get cipher(alias={}) failed: empty key.", key);
                break;
            }
            String text = prefs.getString(key, null);
            if (TextUtils.isEmpty(text)) {
                Log.d(TAG, "get cipher(alias={}) failed: no cipher stored.", key);
                break;
            }
            Map<String, String> map = decodeMap(text);
            CipherModule userModule = getCipherModule(map.get("a"));
            if (userModule == null) {
                Log.d(TAG, "get cipher(alias={}) failed: no module to decryption.", key);
                break;
            }
            String iv = map.get("b");
            if (TextUtils.isEmpty(iv)) {
                Log.d(TAG, "get cipher(alias={}) failed: empty iv stored.", key);
                break;
            }
            String value = map.get("c");
            if (TextUtils.isEmpty(value)) {
                Log.d(TAG, "get cipher(alias={}) failed: empty value stored.", key);
                break;
            }
            // For the Keystore module a missing alias makes get generate a fresh key, so
            // decryption then fails and lands in the catch below.
            SecretKey secretKey = userModule.get(key);
            if(secretKey == null){
                Log.d(TAG, "get cipher(alias={}) failed: empty secret key.", key);
                break;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Expects a 128-bit authentication tag and the IV stored in "b"; a changed
                // ciphertext or wrong key throws at doFinal.
                cipher.init(Cipher.DECRYPT_MODE, secretKey,
                        new GCMParameterSpec(128, decodeBase64(iv)));
                ret = new String(cipher.doFinal(decodeBase64(value)), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                // A value that cannot be decrypted is deleted, together with its key, through
                // isValid, so later reads find nothing stored instead of failing the same way.
                isValid(key);
                break;
            }
        } while (false);
        Log.d(TAG, "GetDBPassFromKeyChain(alias={})", key);
        return ret;
    }

    /**
     * Maps a stored version to a new module: "100" or "101" to the package-name key, "200" or
     * "201" to the Keystore only on API 23 and later. Null, any other value, or a module that
     * fails to build gives null.
     */
    private CipherModule getCipherModule(String version) {
        if ("101".equals(version) || "100".equals(version)) {
            try {
                return new LegacyKeyCipher(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (("201".equals(version) || "200".equals(version)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return new AndroidKeyStoreCipher();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private interface CipherModule {

        boolean remove(String key);

        SecretKey get(String key);

        String getVersion();
    }

    /**
     * Builds its key from the package name and the alias each time, so no key is stored and remove
     * has nothing to delete and reports true.
     */
    private static class LegacyKeyCipher implements CipherModule {

        private final String packageName;

        LegacyKeyCipher(Context context) {
            packageName = context.getPackageName();
        }

        @Override
        public boolean remove(String key) {
            return true;
        }

        @Override
        public SecretKey get(String key) {
            // Example: a 10-character package-plus-alias string doubles to 20 characters, then the
            // first 16 become the AES key bytes in the default charset.
            StringBuilder sb = new StringBuilder(packageName + key);
            while (sb.length() < 16) {
                sb.append(sb.toString());
            }
            byte[] aesKey = sb.substring(0, 16).getBytes();
            return new SecretKeySpec(aesKey, "AES");
        }

        @Override
        public String getVersion() {
            return "101";
        }
    }

    /**
     * The constructor throws when the Keystore cannot be loaded; both callers catch this and use
     * another module or none.
     */
    private static class AndroidKeyStoreCipher implements CipherModule {

        private final KeyStore keyStore;

        AndroidKeyStoreCipher() throws Exception {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        }

        @Override
        public boolean remove(String key) {
            boolean ret = false;
            try {
                keyStore.deleteEntry(key);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public SecretKey get(String key) {
            SecretKey secretKey = null;
            try {
                // Looks up the alias with no protection parameter; a lookup that throws is treated
                // like a missing entry.
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(key, null);
                if (entry != null) {
                    secretKey = entry.getSecretKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no usable entry, an AES key for encrypt and decrypt with GCM and no padding is
            // generated under the alias and kept by the Keystore; null is returned only if this
            // fails too.
            if (secretKey == null) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    NoOpUtil.run();
                    KeyGenParameterSpec parameterSpec = KeyGenSpecFactory.newBuilder(key, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build();
                    keyGenerator.init(parameterSpec);
                    secretKey = keyGenerator.generateKey();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return secretKey;
        }

        @Override
        public String getVersion() {
            return "201";
        }
    }
}
