/*
 * Encrypts the validated subscription URL with AES-GCM and stores one preferences string: base64
 * IV, a colon, then base64 ciphertext with tag. The key comes from the injected KeyProvider; by
 * default it is created once under a fixed AndroidKeyStore alias and reused afterwards. load
 * reverses save and returns an empty string when nothing is stored, while save and clear throw
 * when the commit fails.
 */
package ru.nordelix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keeps the subscription URL in private preferences, encrypted with an AndroidKeyStore key. */
final class SubscriptionStore {
    interface KeyProvider { SecretKey key() throws Exception; }

    private final SharedPreferences preferences;
    private final KeyProvider keys;

    SubscriptionStore(Context context) {
        this(context.getSharedPreferences("nordelix-compact", Context.MODE_PRIVATE),
                SubscriptionStore::androidKey);
    }

    SubscriptionStore(SharedPreferences preferences, KeyProvider keys) {
        this.preferences = preferences;
        this.keys = keys;
    }

    String load() throws Exception {
        String encoded = preferences.getString("subscription_encrypted", "");
        if (encoded.isEmpty()) return "";
        // Base64 never contains a colon, so splitting on the first one separates IV from
        // ciphertext, and a value without a colon is treated as corrupt.
        String[] parts = encoded.split(":", 2);
        if (parts.length != 2) throw new IOException("subscription_storage_failed");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches what save produces; a different key or altered data makes
        // doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, keys.key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    void save(String url) throws Exception {
        // Only a URL that passes validateURL is stored, so a non-empty load result passed that
        // check when it was saved.
        String validated = SubscriptionClient.validateURL(url);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the cipher generates a fresh one, read back through getIV; the
        // key also requires randomized encryption.
        cipher.init(Cipher.ENCRYPT_MODE, keys.key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(cipher.doFinal(validated.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit writes synchronously and reports the outcome, which lets a false result become an
        // exception.
        if (!preferences.edit().putString("subscription_encrypted", encoded).commit()) {
            throw new IOException("subscription_storage_failed");
        }
    }

    void clear() throws IOException {
        if (!preferences.edit().remove("subscription_encrypted").commit()) {
            throw new IOException("subscription_storage_failed");
        }
    }

    private static SecretKey androidKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is initialized with load(null), since it takes no stream or password.
        store.load(null);
        String alias = "ru.nordelix.android.subscription.v1";
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
}
