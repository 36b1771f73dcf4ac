/*
 * Wraps a private SharedPreferences file: each value is AES-CBC encrypted under a key hashed from
 * the given string and stored as Base64 of a fresh random IV followed by the ciphertext, then
 * decrypted on read. With encryptKeys each preference name becomes the Base64 HMAC-SHA256 of the
 * key under that same secret, so every lookup, check and removal goes through toKey. Values
 * written under one key string can be read back only with the same string.
 */
package com.vellevo.ggmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted under a key derived from the given
 * secure key; with encryptKeys, the preference names are stored as HMACs of the keys.
 */
public class SecurePreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * AES works on 16-byte blocks, so a CBC IV is 16 bytes.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 yields 32 bytes, giving an AES-256 key; the same string always derives the
            // same key.
            this.secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null)
            removeValue(key);
        else
            preferences.edit().putString(toKey(key), encrypt(value)).apply();
    }

    /**
     * Returns null when the key is absent or its value can't be decrypted with this key.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        return stored == null ? null : decrypt(stored);
    }

    public boolean containsKey(String key) {
        return preferences.contains(toKey(key));
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    private String toKey(String key) {
        if (!encryptKeys)
            return key;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            // An HMAC is deterministic, so the same name maps to the same stored name on each
            // call, which lets getString find what put wrote; the 32-byte MAC becomes a
            // 44-character Base64 name.
            return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call means the same value stored twice gives different stored
            // strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // Bytes 0 to 15 hold the IV and the rest the ciphertext; a 5-byte value pads to 16
            // bytes of ciphertext, so 32 bytes are stored, 44 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is taken back from the first 16 bytes, and the ciphertext starts right after
            // it.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64 or fewer than 16 bytes raise IllegalArgumentException, and a failed
            // decryption raises a GeneralSecurityException; each ends as null.
            return null;
        }
    }
}
