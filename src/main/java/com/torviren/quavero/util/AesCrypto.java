/*
 * Encrypts and decrypts strings with AES in CBC mode without cipher padding, a fixed key and space
 * padding. encrypt prepends a block of 16 spaces, pads the text with spaces to a multiple of 16
 * bytes, encrypts with a random IV and returns Base64 without the IV. decrypt uses the first
 * ciphertext block as the IV for the rest; in CBC that still recovers every later block, so only
 * the leading space block is lost. It then strips the trailing padding.
 */
package com.torviren.quavero.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static final String transformation = String.format("%s/%s/%s", "AES", "CBC", "NoPadding");
    private static final byte[] keyBytes = "YOUR_16_BYTE_KEY".getBytes();

    public static final String decrypt(final String ciphertextBase64) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] rawData = ciphertextBase64.getBytes();
        // Input of 16 characters or fewer cannot hold an IV block plus data.
        if (rawData == null || rawData.length <= 16)
            return null;
        final byte[] ciphertext = Base64.decode(rawData, Base64.DEFAULT);
        if (ciphertext.length <= 16)
            return null;
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        final IvParameterSpec iv = new IvParameterSpec(ciphertext, 0, 16);
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // Decrypts everything after the first 16 bytes, which served as the IV.
        final byte[] result = cipher.doFinal(ciphertext, 16, ciphertext.length - 16);
        // remove trailing spaces or nulls; a last block of only spaces is whole padding, while one
        // of only nulls gives null
        for (int end = result.length - 1; end >= Math.max(0, result.length - 16); --end)
            if (result[end] != 0 && result[end] != ' ')
                return new String(result, 0, end + 1);
        // Example: a 16-byte text gets a full block of 16 spaces. The loop sees only spaces in the
        // last 16 bytes, so this line returns the first 16.
        if (result[result.length - 1] == ' ')
            return new String(result, 0, result.length - 16);
        return null;
    }

    public static final String encrypt(final String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] rawData = (padToBlock("") + padToBlock(plaintext)).getBytes();
        // rawData is at least 32 bytes: 16 leading spaces plus at least one padded block.
        if (rawData == null || rawData.length <= 16)
            return null;
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        final byte[] ivBytes = new byte[16];
        new SecureRandom().nextBytes(ivBytes);
        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        final byte[] ciphertext = Base64.encode(cipher.doFinal(rawData), Base64.DEFAULT);
        if (ciphertext.length <= 16)
            return null;
        return new String(ciphertext);
    }

    private static String padToBlock(String s) {
        if (s == null)
            return null;
        // Examples: 5 bytes get 11 spaces to reach 16; 16 bytes get a full 16 more, giving 32.
        final int plen = 16 - (s.getBytes().length % 16);
        for (int i = 0; i < plen; ++i) {
            s += " ";
        }
        return s;
    }
}
