// Stand-in for the maker's crypto library (software.pritanor.crypto), which no registry serves;
// written for this project from its callers.
package software.pritanor.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the key as AES key and a random IV per call. The result is the
 * Base64 of IV followed by the cipher text; decrypting with another key throws.
 */
public final class StringCryptorFactory {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringCryptorFactory() {}

    public static StringCryptor of(String key) {
        final SecretKeySpec secretKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }

        return new StringCryptor() {
            @Override
            public String encrypt(String plainText) throws Exception {
                byte[] iv = new byte[IV_LENGTH];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
                byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
            }

            @Override
            public String decrypt(String cipherText) throws Exception {
                byte[] bytes = Base64.getDecoder().decode(cipherText);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
                return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
            }
        };
    }
}
