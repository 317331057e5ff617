/*
 * Builds AES/GCM ciphers whose key lives in the Android Keystore under the alias cryptoKey and can
 * only be used after the user authenticates, so callers can hand the initialised cipher to a
 * biometric prompt. Both public cipher methods go through getCipher for the transformation and
 * getOrCreateKey, which generates the key on first use with the authenticators chosen by
 * deviceSecurityType. removeKey deletes the alias, and the next cipher request then generates a
 * fresh key. Failures are rethrown as VaultError-typed errors, and an invalidated key on the
 * decryption path becomes InvalidatedCredentialsError.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BiometricCipherHelper {
  /**
   * These three values make the transformation "AES/GCM/NoPadding" and also go into the key spec,
   * so the cipher and the key always agree on mode and padding.
   */
  private static final String ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM;
  private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;
  private static final String ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;

  /**
   * Decryption needs the IV that the cipher produced when the data was encrypted; the caller
   * stores it and passes it back here.
   */
  public static Cipher getCypherForDecryption(String cryptoKey, String deviceSecurityType, byte[] iv, Context context) throws VaultError {
    try {
      Cipher cipher = getCipher();
      SecretKey secretKey = getOrCreateKey(cryptoKey, deviceSecurityType, context);

      // The 128-bit tag length and the IV must match the ones used for encryption, otherwise GCM
      // authentication fails when the data is finished.
      GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

      return cipher;
    } catch (KeyPermanentlyInvalidatedException e) {
      // The key was invalidated, e.g. by a change of the enrolled biometrics
      // (see setInvalidatedByBiometricEnrollment(true)); the cipher has not been created
      throw new InvalidatedCredentialsError();
    } catch (InvalidKeyException e) {
      // KeyPermanentlyInvalidatedException extends InvalidKeyException, so it must be caught above
      // this clause to be reported as InvalidatedCredentialsError rather than as a keystore error.
      e.printStackTrace();
      throw new UnexpectedKeystoreError(e.getLocalizedMessage());
    } catch (Exception e) {
      e.printStackTrace();
      throw new VaultError("BiometricCipherHelper.getCypherForDecryption, " + e);
    }
  }

  public static Cipher getCypherForEncryption(String cryptoKey, String deviceSecurityType, Context context) throws VaultError {
    try {
      Cipher cipher = getCipher();
      SecretKey secretKey = getOrCreateKey(cryptoKey, deviceSecurityType, context);

      // No IV is passed, so the cipher generates a random one; the caller must read it from the
      // cipher and keep it for getCypherForDecryption.
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);

      return cipher;
    } catch (InvalidKeyException e) {
      // There is no separate catch for an invalidated key on this path, so that case is also
      // reported here as UnexpectedKeystoreError.
      e.printStackTrace();
      throw new UnexpectedKeystoreError(e.getLocalizedMessage());
    } catch (Exception e) {
      e.printStackTrace();
      throw new VaultError("BiometricCipherHelper.getCypherForEncryption, " + e);
    }
  }

  /**
   * Opening the keystore can fail and is rethrown, but a failed delete of an existing entry is
   * only logged, so the method still returns normally.
   */
  public static void removeKey(String cryptoKey) throws VaultError {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      // Only delete the entry if it is still present
      if(keyStore.containsAlias(cryptoKey)) {
        try {
          keyStore.deleteEntry(cryptoKey);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new VaultError("BiometricCipherHelper.removeKey, " + e);
    }
  }

  private static Cipher getCipher() throws VaultError {
    try {
      String transformation = ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_BLOCK_MODE + "/" + ENCRYPTION_PADDING;
      return Cipher.getInstance(transformation);
    } catch (Exception e) {
      throw new VaultError("BiometricCipherHelper.getCipher, " + e);
    }
  }

  /**
   * The key is generated only when the alias is absent, so every setting below applies at creation
   * only; an existing key keeps its original settings even if deviceSecurityType changes later.
   */
  private static SecretKey getOrCreateKey(String cryptoKey, String deviceSecurityType, Context context) throws VaultError {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      SecretKey key = (SecretKey) keyStore.getKey(cryptoKey, null);
      if (key == null) {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, "AndroidKeyStore");

        int keyProperties = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(cryptoKey, keyProperties)
          .setBlockModes(ENCRYPTION_BLOCK_MODE)
          .setEncryptionPaddings(ENCRYPTION_PADDING)
          .setUserAuthenticationRequired(true);

        // On Android R and later, a timeout of 0 requires authentication for every use of the key.
        // A deviceSecurityType other than the three listed values sets no authenticator type here,
        // and a null value throws and is wrapped in VaultError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          if(deviceSecurityType.equals("SystemPasscode")) {
            builder
              .setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL);
          }
          else if(deviceSecurityType.equals("Biometrics")) {
            builder
              .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
          }
          else if(deviceSecurityType.equals("Both")) {
            builder
              .setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
          }
        }
        else {
          // Before Android R, a validity of -1 likewise requires the user to authenticate for each
          // use of the key.
          builder
            .setUserAuthenticationValidityDurationSeconds(-1);
        }

        // Enrolling new biometrics permanently invalidates the key, which later surfaces as
        // KeyPermanentlyInvalidatedException when a decryption cipher is initialised.
        builder
          .setInvalidatedByBiometricEnrollment(true);

        Device coreDevice = Device.getInstance();
        boolean hasSecureHardware = coreDevice.hasSecureHardware(context);
        // setIsStrongBoxBacked() was added in Android P
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // Without secure hardware, StrongBox is never requested and the key uses the default
          // Keystore backing.
          if(hasSecureHardware) {
            boolean hasStrongBoxFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
            // Request StrongBox only when the device reports the feature
            builder.setIsStrongBoxBacked(hasStrongBoxFeature);
          }
        }

        keyGenerator.init(builder.build());
        key = keyGenerator.generateKey();
      }

      return key;
    } catch (Exception e) {
      throw new VaultError("BiometricCipherHelper.getOrCreateKey, " + e);
    }
  }
}
