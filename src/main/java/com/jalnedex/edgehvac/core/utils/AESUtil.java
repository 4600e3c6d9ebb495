/*
 * Encrypts and decrypts byte arrays or strings with AES in ECB mode with no cipher padding, using
 * one 16-byte key held in the class. Both encrypt methods zero-fill the input up to a whole number
 * of 16-byte blocks before ciphering. The decrypt methods return the deciphered blocks as they
 * are, with that zero fill still at the end. Callers get the shared instance through getInstance,
 * and each method builds a new Cipher per call, so calls share no cipher state. main runs one
 * byte-array round trip and prints each stage as hex.
 */
package com.jalnedex.edgehvac.core.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * Sixteen bytes is the AES-128 key length; every encrypt and decrypt call wraps this array in
     * a new SecretKeySpec.
     */
    private static final byte[] AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static AESUtil instance = null;

    private AESUtil() {
    }

    /**
     * Lazily creates the single instance, checking once outside and once inside the class lock so
     * only the first callers contend; the class keeps no per-instance fields, so every caller gets
     * identical behaviour.
     */
    public static AESUtil getInstance() {
        if (instance == null) {
            synchronized (AESUtil.class) {
                if (instance == null) {
                    instance = new AESUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Bytes to hex
     *
     * @param b bytes
     * @return hex string
     */
    static String byteArrayToHex(byte[] b) {
        // Each byte becomes two lowercase hex digits, high nibble first, followed by a space, so
        // an n-byte array gives 3n characters with a trailing space, and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (int n = 0; n <= b.length - 1; n++) {
            // Masking with 0xf after the shift drops the sign bits that a negative byte carries
            // into the int, e.g. (byte) 0xbb >> 4 is -5, and -5 & 0xf is 0xb.
            tmp = (Integer.toHexString(b[n] >> 4 & 0xf)); // 高4位
            sb.append(tmp);
            tmp = (Integer.toHexString(b[n] & 0xf)); // 低4位
            sb.append(tmp);
            sb.append(" ");
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        byte[] in = new byte[]{0x7c, (byte) 0xbb, (byte) 0xbf, (byte) 0xc9, 0x03, 0x15, 0x1b, 0x06, (byte) 0x8e
                , 0x38, (byte) 0xf8, 0x7e, (byte) 0xe4, 0x10, 0x66, (byte)0xa0, (byte) 0xcf, (byte) 0xf5, 0x69, (byte) 0xcd};

        // aes128 encrypt  ecb
        byte[] out;
        // The 20-byte sample is zero-filled to 32 bytes before ciphering, so this prints 32
        // ciphertext bytes.
        out = AESUtil.getInstance().encrypt(in);
        System.out.println("input data ->" + AESUtil.byteArrayToHex(in));//原始数据
        System.out.println("aes128 ecb encrypt data ->" + AESUtil.byteArrayToHex(out));//加密后数据

        // aes128 decrypt ecb
        in = AESUtil.getInstance().decrypt(out);
        // Decryption returns all 32 bytes: the original 20 followed by the 12 zero bytes that
        // encrypt added.
        System.out.println("aes128 ecb dencrypt data ->" + AESUtil.byteArrayToHex(in));//解密后数据



    }



    /**
     * AES 128 ECB 加密
     *
     * @param in 原文
     */
    public byte[] encrypt(String in) {
        try {
            byte[] input = in.getBytes(StandardCharsets.UTF_8);

            // Always adds 1 to 16 zero bytes: 20 bytes grow to 32, 16 bytes grow to 32, and an
            // empty input becomes one 16-byte block, so the length suits NoPadding.
            byte[] data = new byte[input.length + (16 - input.length % 16)]; //用尽16整数倍
            System.arraycopy(input, 0, data, 0, input.length);

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure is printed and the method returns null, so callers must check the
            // result.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * AES 128 ECB 加密
     *
     * @param input 原文
     */
    public byte[] encrypt(byte[] input) {
        try {
            // Same zero-fill rule as the String overload: a 5-byte input becomes 16 bytes, and a
            // 32-byte input becomes 48.
            byte[] data = new byte[input.length + (16 - input.length % 16)]; //用尽16整数倍
            System.arraycopy(input, 0, data, 0, input.length);

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * AES 128 ECB 解密
     *
     * @param in 密文
     */
    public String decrypt(String in) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");

            cipher.init(Cipher.DECRYPT_MODE, key);

            // The string's UTF-8 bytes are deciphered directly; NoPadding throws unless their
            // count is a multiple of 16, and that failure ends in a null return.
            byte[] out = cipher.doFinal(in.getBytes(StandardCharsets.UTF_8));


            // Converts with the platform default charset, and any zero fill from encryption stays
            // in the resulting text.
            return new String(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES 128 ECB 解密
     *
     * @param in 密文
     */
    public byte[] decrypt(byte[] in) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");

            cipher.init(Cipher.DECRYPT_MODE, key);

            // The input length must be a multiple of 16; the output has the same length, zero fill
            // included.
            return cipher.doFinal(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
