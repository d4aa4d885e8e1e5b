// Stand-in for the maker's crypto library (software.pritanor.crypto), which no registry serves;
// written for this project from its callers.
package software.pritanor.crypto;

/**
 * Encrypts and decrypts strings with one key.
 */
public interface StringCryptor {

    String encrypt(String plainText) throws Exception;

    String decrypt(String cipherText) throws Exception;
}
