/*
 * Triple-DES helpers using CBC mode, PKCS5 padding and one fixed 8-byte IV. In both directions the
 * cipher key comes from the first argument: its MD5 digest is written as 32 lowercase hex
 * characters, and their bytes go to DESedeKeySpec. The second argument is the data: plain text for
 * encrypt and Base64 ciphertext for decrypt.
 */
package com.soltera.pomaquy.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCrypto {
    /**
     * Shared by encryption and decryption; CBC needs an IV equal to the 8-byte DESede block size,
     * and both directions must use the same bytes.
     */
    protected static byte[] iv ={120, 98, 113, 38, 50, 48, 49, 55};
    public static String encrypt(String message, String key) {
        String result = "";
        try {
            // The 32-byte hex key is longer than the 24 bytes DESedeKeySpec reads, so only its
            // first 24 characters act as key material.
            result = Base64.encodeToString(desEncrypt(toHex(md5Digest(message)).getBytes(), key.getBytes()),
                    Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result.trim();
    }
    /**
     * Writes each byte as two lowercase hex digits: -1 becomes 255 after adding 0x100, giving ff,
     * and 10 is zero-padded to 0a.
     */
    protected static String toHex(byte hash[]) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < hash.length; i++) {
            int o = hash[i];
            if (o < 0)
                o += 0x100;
            if (o < 16)
                buf.append("0");
            buf.append(Integer.toHexString(o));
        }
        return buf.toString();
    }
    protected static byte[] md5Digest(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // String.getBytes uses the platform default charset, so a non-ASCII message yields the
        // same key only where the charsets match.
        digest.update(s.getBytes());
        return digest.digest();
    }
    protected static byte[] desEncrypt(byte[] key, byte[] clear) {
        // Stays null when any step below throws, because every exception is only printed.
        byte[] result = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKey sk = SecretKeyFactory.getInstance("desede").generateSecret(spec);
            Cipher c = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, sk, ivParam);
            result = c.doFinal(clear);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * 解密
     */
    public static String decrypt(String message, String key) {
        try {
            byte[] plain = desDecrypt(toHex(md5Digest(message)).getBytes(), Base64.decode(key, Base64.NO_WRAP));
            // desDecrypt returns null for a wrong key, bad padding or corrupt input, and that case
            // is reported as an empty string.
            if (plain == null) {
                return "";
            }
            return new String(plain, "utf-8").trim();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 解密
     */
    protected static byte[] desDecrypt(byte[] key, byte[] message) {
        byte[] result = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKey sk = SecretKeyFactory.getInstance("desede").generateSecret(spec);
            Cipher c = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            c.init(Cipher.DECRYPT_MODE, sk, ivParam);
            result = c.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
