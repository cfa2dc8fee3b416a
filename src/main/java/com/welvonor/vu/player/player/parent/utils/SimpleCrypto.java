// Stand-in for the panel protocol's cipher: AES/CBC/PKCS5Padding with a fixed key and IV, Base64 text.
// The stand-in panel in stubs/server uses the same key, IV and transformation.
package com.welvonor.vu.player.player.parent.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
    private static final byte[] KEY = "Wv7q!Lp2#Rk9$Zt4".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "Nc3@Hx8&Bm5*Qs1%".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    /** Encrypts UTF-8 text to Base64 (no line breaks); "" on any failure. */
    public static String encrypt(String plain) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Decrypts Base64 text made by encrypt; null on any failure. */
    public static String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text.trim(), Base64.DEFAULT);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
