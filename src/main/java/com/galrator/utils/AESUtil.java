/*
 * Encrypts and decrypts UTF-8 text with AES/ECB/PKCS5Padding. The key is the raw UTF-8 bytes of
 * the key string. encrypt and decrypt each get a fresh Cipher from cipher, and the ciphertext
 * travels as Base64 without line breaks.
 */
package com.galrator.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥为 key 的字节（16、24 或 32 字节），密文为 Base64 文本
 */
public class AESUtil {

    public static String encrypt(String rawText, String key) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(rawText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String key) throws Exception {
        byte[] raw = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The UTF-8 byte length of the key must be 16, 24 or 32, or init throws. For example, the
        // 16-character ASCII key 0123456789abcdef gives AES-128, while a key with multibyte
        // characters counts each of their bytes.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
