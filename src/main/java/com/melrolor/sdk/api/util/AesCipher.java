/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and carries the ciphertext as uppercase
 * hex. Both directions derive the key from CommonUtils.md5 of the password, right-padded with "0"
 * to at least 16 characters. Both use a zero-filled IV one block long, so decrypt reverses encrypt
 * only when given the same password. A failure in either direction is printed and returned as
 * null.
 */
package com.melrolor.sdk.api.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String encrypt(String password, String content) {
        try {
            // key.getBytes() uses the platform default charset. AES accepts only 16, 24 or 32 key
            // bytes, and any other length throws InvalidKeyException, which the catch turns into
            // null.
            String key = padRight(CommonUtils.md5(password), 16, "0");
            byte[] input = content.getBytes("utf-8");
            byte[] output = encryptBytes(key.getBytes(), input);
            return bytesToHex(output);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String password, String content) {
        try {
            String key = padRight(CommonUtils.md5(password), 16, "0");
            // A wrong password or altered ciphertext can fail unpadding with BadPaddingException,
            // which yields null.
            byte[] output = decryptBytes(key.getBytes(), hexToBytes(content));
            return new String(output, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String padRight(String key, int size, String paddingstr) {
        int strlen = key.length();
        // Appends the padding string until the length reaches size, so "abc" with size 5 becomes
        // "abc00". Longer keys pass through unchanged.
        if(strlen < size) {
            while(strlen < size) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(key).append(paddingstr);
                key = buffer.toString();
                strlen = key.length();
            }
        }

        return key;
    }

    private static byte[] encryptBytes(byte[] key, byte[] content) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV array is one cipher block long, 16 bytes for AES, and decryptBytes builds the
        // identical one.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(content);
    }

    private static byte[] decryptBytes(byte[] key, byte[] content) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(content);
    }

    public static byte[] hexToBytes(String hexString) {
        // Odd-length input drops its last character, and a non-hex pair throws
        // NumberFormatException. "FF" parses to 255, and byteValue wraps that to -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        for(int i = 0; i < len; ++i) {
            result[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        if(bytes == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(bytes.length * 2);

            for(int i = 0; i < bytes.length; ++i) {
                appendHexPair(sb, bytes[i]);
            }

            return sb.toString();
        }
    }

    private static void appendHexPair(StringBuffer sb, byte bt) {
        // The mask removes sign extension: for byte -1, bt >> 4 is -1, and & 15 gives 15, so the
        // pair written is FF.
        char c0 = "0123456789ABCDEF".charAt(bt >> 4 & 15);
        char c1 = "0123456789ABCDEF".charAt(bt & 15);
        sb.append(c0).append(c1);
    }
}
