/*
 * Creates and uses the keystore pair that protects a vault's master passcode.
 * generateSecurePassword makes a random passcode. encryptMasterPasscode generates one AES-256 key,
 * stores it under both aliases, encrypts the passcode through the encrypt alias, and returns the
 * ciphertext with the IV the cipher chose. getDecryptionCipher later rebuilds a GCM decrypt cipher
 * from that IV on the decrypt alias, and a prompt has to authorise that cipher before it can be
 * used. Each encryptMasterPasscode call overwrites both entries with a fresh key, so passcodes
 * encrypted earlier no longer decrypt.
 */
package com.lanvaria.IdentityVault;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProtection;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * One AES key imported into the keystore twice: "<cryptoKey>-encrypt_key" encrypts the master
 * passcode without user authentication, and "<cryptoKey>-decrypt_key" decrypts it only behind
 * the device authentication that deviceSecurityType names.
 */
public class PairedAESKeysHelper {
  /**
   * Used in both directions; on encryption no IV is passed, so the provider picks one, and it has
   * to be read back and returned.
   */
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  /**
   * 32 random bytes as Base64 without line breaks give a 44-character string, which
   * encryptMasterPasscode decodes back into the same 32 bytes.
   */
  public static String generateSecurePassword() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /**
   * Returns JSON {"encryptedPassword", "iv"}, both Base64.
   */
  public static String encryptMasterPasscode(String cryptoKey, String deviceSecurityType, String passcode) throws VaultError {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
      keyGenerator.init(256);
      SecretKey key = keyGenerator.generateKey();

      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // The encrypt entry needs no user authentication, so a passcode can be stored without
      // prompting.
      keyStore.setEntry(cryptoKey + "-encrypt_key", new KeyStore.SecretKeyEntry(key),
        new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());

      // The decrypt entry needs user authentication and is invalidated by a new biometric
      // enrolment; getDecryptionCipher reports that case as InvalidatedCredentialsError.
      KeyProtection.Builder decryptProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true);
      // The same authenticators as BiometricCipherHelper gives its keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // With timeout 0, every decryption needs its own authentication; any deviceSecurityType
        // other than these three keeps only the requirement set above.
        if (deviceSecurityType.equals("SystemPasscode")) {
          decryptProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else if (deviceSecurityType.equals("Biometrics")) {
          decryptProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else if (deviceSecurityType.equals("Both")) {
          decryptProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
      } else {
        // Before API 30, a validity of -1 requires authentication for each use of the key.
        decryptProtection.setUserAuthenticationValidityDurationSeconds(-1);
      }
      keyStore.setEntry(cryptoKey + "-decrypt_key", new KeyStore.SecretKeyEntry(key), decryptProtection.build());

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(cryptoKey + "-encrypt_key", null));
      // The passcode is Base64 text, so its decoded bytes are encrypted rather than its
      // characters; a generateSecurePassword value gives 32 plaintext bytes.
      byte[] encryptedPassword = cipher.doFinal(encodeBase64StringToBytes(passcode));

      JSONObject object = new JSONObject();
      object.put("encryptedPassword", Base64.encodeToString(encryptedPassword, Base64.NO_WRAP));
      // The IV is read from the cipher that chose it; getDecryptionCipher must get this same value
      // back.
      object.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
      return object.toString();
    } catch (Exception e) {
      // Any failure, including a passcode that is not valid Base64, becomes a plain VaultError
      // with code 0 carrying the exception's text.
      throw new VaultError("PairedAESKeysHelper.encryptMasterPasscode, " + e);
    }
  }

  /**
   * Turns Base64 text back into raw bytes, the reverse of the NO_WRAP encoding used above.
   */
  public static byte[] encodeBase64StringToBytes(String base64) {
    return Base64.decode(base64, Base64.NO_WRAP);
  }

  /**
   * The decrypt cipher on "<cryptoKey>-decrypt_key"; it works only once a BiometricPrompt has
   * authorised it.
   */
  public static Cipher getDecryptionCipher(String cryptoKey, String ivString) throws VaultError {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      SecretKey key = (SecretKey) keyStore.getKey(cryptoKey + "-decrypt_key", null);

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // The IV must be the one encryptMasterPasscode returned with this ciphertext; the tag is 128
      // bits long.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encodeBase64StringToBytes(ivString)));
      return cipher;
    } catch (KeyPermanentlyInvalidatedException e) {
      throw new InvalidatedCredentialsError();
    } catch (Exception e) {
      throw new VaultError("PairedAESKeysHelper.getDecryptionCipher, " + e);
    }
  }
}
