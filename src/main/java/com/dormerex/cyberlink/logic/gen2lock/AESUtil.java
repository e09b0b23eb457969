/*
 * Encrypts and decrypts byte arrays with a 16-byte AES key, using AES-CBC under a random IV with a
 * truncated MAC appended, plus a raw AES-CTR helper. encrypt's output has the form IV, ciphertext,
 * 16 MAC bytes, and decrypt expects that same form, checking the MAC before any decryption.
 * byteSeq builds counting byte sequences.
 */
package com.dormerex.cyberlink.logic.gen2lock;

import com.dormerex.cyberlink.logic.misc.Tools;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    /**
     * AES-128 key length; the same value is used as the IV length, since an AES block is 16 bytes.
     */
    public final static int KEYSIZE=16;
    private final static String algorithm = "AES";
    private static final int MACSIZE = 16;

    public static class DecryptFailEx extends Exception {
        public DecryptFailEx(String msg) {
            super(msg);
        }
    }

    /**
     * Java's PKCS5PADDING name gives standard block padding for AES, so output is always a whole
     * number of 16-byte blocks.
     */
    private static byte[] aes128CbcPkcs7(boolean encrypt,
                                         byte[] iv,
                                         byte[] key,
                                         byte in[])
            throws Exception
    {
        IvParameterSpec aIV = new IvParameterSpec(iv);
        SecretKeySpec aKey = new SecretKeySpec(key,algorithm);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE :Cipher.DECRYPT_MODE,
                aKey, aIV);
        return cipher.doFinal(in);
    }

    /**
     * Output is 16 IV bytes, the padded ciphertext, then 16 MAC bytes; 5 clear bytes give 16 + 16
     * + 16 = 48, and empty input also gives 48 because padding adds a full block.
     */
    public static byte[] encrypt(byte[] key, byte[] clear) {
        if (key.length != KEYSIZE)
            throw new IllegalArgumentException("wrong key size");
        Objects.requireNonNull(clear, "null data");

        SecureRandom srand = new SecureRandom();
        byte iv[] = new byte[KEYSIZE];
        srand.nextBytes(iv);

        byte cipher[];
        try {
            cipher = aes128CbcPkcs7(true, iv, key, clear);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        byte[] iv16cipher = Tools.concat(iv, cipher);
        // The MAC is the first 16 bytes of Tools.hmac_sha256 over IV plus ciphertext, keyed with
        // the same AES key.
        byte[] mac16 = Tools.slice(Tools.hmac_sha256(key, iv16cipher), 0, MACSIZE);
        return Tools.concat(iv16cipher, mac16);
    }

    /**
     * Reverses encrypt; any key, length, MAC or padding problem is reported as DecryptFailEx.
     */
    public static byte[] decrypt(byte[] key,
                                 byte cipher[])
            throws AESUtil.DecryptFailEx {

        if (key.length != KEYSIZE)
            throw new AESUtil.DecryptFailEx("wrong key size");

        // 36 is the minimum length accepted before the IV, ciphertext and MAC are split.
        if (cipher.length < 36)
            throw new AESUtil.DecryptFailEx("data too short");

        byte cip_iv[] = Tools.slice(cipher, 0, KEYSIZE);
        // With a 48-byte input: IV is 0 to 15, ciphertext 16 to 31, MAC 32 to 47.
        byte realcipher[] = Tools.slice(cipher, KEYSIZE, cipher.length - KEYSIZE);
        byte clearmac[] = Tools.slice(cipher, cipher.length-MACSIZE, cipher.length);
        byte realmac[] = Tools.slice(Tools.hmac_sha256(key, Tools.slice(cipher, 0, cipher.length-MACSIZE)), 0, MACSIZE);

        // The MAC is compared first, so CBC decryption runs only on data whose MAC matches.
        if (!Arrays.equals(clearmac, realmac))
            throw new AESUtil.DecryptFailEx("wrong key or corrupt data");

        final byte clear[];
        try {
            clear = aes128CbcPkcs7(false, cip_iv, key, realcipher);
        } catch (Exception e) {
            throw new AESUtil.DecryptFailEx(e.toString());
        }

        return clear;
    }

    /**
     * In CTR mode decryption and encryption are the same operation, so this serves both ways;
     * output length equals input length, and checked exceptions become RuntimeException.
     */
    public static byte[] aesCTR(byte[] IV, byte[] key, byte[] input)
    {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(IV));
            return cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills size bytes counting up from start and wrapping at 256; byteSeq(4, 254) gives 0xFE,
     * 0xFF, 0x00, 0x01.
     */
    public static byte[] byteSeq(int size, int start) {
        byte res[] = new byte[size];
        for (int i=0; i<size; ++i)
            res[i] = (byte)((start + i) & 0xFF);
        return res;
    }

}
