package com.brivitra.patientengagement.core.utilities;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of what the server encrypts for this device: Base64 of a 12-byte IV followed by the
 * AES/GCM cipher text (with its 16-byte tag).
 */
public final class EncryptionUtil {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private EncryptionUtil() {
    }

    /**
     * @return the UTF-8 text {@code base64CipherText} decrypts to with the raw AES {@code key}, or null when it
     * does not decrypt
     */
    @Nullable
    public static String decrypt(String base64CipherText, byte[] key) {
        try {
            byte[] data = Base64.decode(base64CipherText, Base64.DEFAULT);
            // Exactly 12 bytes would be an IV with no cipher text. Input too short for the tag
            // still fails in doFinal and gives null.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
            // Example: 5 bytes of text come from 12 + 5 + 16 = 33 decoded bytes, which is 44
            // Base64 characters.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64, a wrong key and a failed tag check all end here as null.
            return null;
        }
    }
}
