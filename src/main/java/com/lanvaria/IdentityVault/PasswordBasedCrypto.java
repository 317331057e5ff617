/*
 * Encrypts and decrypts a string with a password. encrypt draws a fresh 16-byte salt and 12-byte
 * IV on each call, derives the key from password and salt, and passes ciphertext, IV and salt to
 * CryptoData to serialise. decrypt takes them back from a CryptoData and repeats the derivation,
 * so both sides must use the same iteration count and key length.
 */
package com.lanvaria.IdentityVault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

/**
 * The password layer of CryptoData: an AES-GCM key derived from the password with PBKDF2 and a
 * random salt; a wrong password fails the GCM tag check.
 */
public class PasswordBasedCrypto {
  /**
   * Changing either constant makes data stored earlier undecryptable, because decrypt derives the
   * key again with the current values.
   */
  private static final int ITERATIONS = 10000;
  private static final int KEY_LENGTH = 256;

  public static String encrypt(String password, String text) throws GeneralSecurityException, JSONException {
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    byte[] iv = new byte[12];
    random.nextBytes(iv);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
    byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

    return CryptoData.create(data, iv, salt).toJSON();
  }

  public static String decrypt(String password, CryptoData cryptoData) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, cryptoData.salt), new GCMParameterSpec(128, cryptoData.iv));

    // A wrong password or altered data makes doFinal throw AEADBadTagException, so garbled text is
    // never returned.
    return new String(cipher.doFinal(cryptoData.data), StandardCharsets.UTF_8);
  }

  private static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH)).getEncoded();
    return new SecretKeySpec(key, "AES");
  }
}
