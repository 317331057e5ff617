/*
 * Holds one encrypted payload with its IV and salt and converts it to and from a JSON string of
 * three Base64 fields. encrypt and decrypt use an AES/CBC/PKCS7 Keystore key under the given
 * alias, created on first use without user authentication, and pass the bytes through the cipher
 * in fixed-size chunks. When a password is given, the text is first wrapped by
 * PasswordBasedCrypto, whose output decrypt parses as CryptoData JSON, and that wrapped text is
 * what the Keystore key encrypts. decrypt removes the two layers in reverse order.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoData {
  public byte[] data;
  public byte[] iv;
  /**
   * The salt is used by the password layer; the Keystore layer stores an empty array here.
   */
  public byte[] salt;

  private CryptoData() {}

  // Convenience class for holding a single set of encrypted bytes, and the corresponding
  // iv and salt to decrypt it

  private static final int CHUNK_SIZE = 2028;

  public static CryptoData create(byte[] data, byte[] iv, byte[] salt) {
    CryptoData cryptoData = new CryptoData();

    cryptoData.data = data;
    cryptoData.iv = iv;
    cryptoData.salt = salt;

    return cryptoData;
  }

  /**
   * A missing field makes getString throw JSONException, and malformed Base64 makes decode throw
   * IllegalArgumentException.
   */
  public static CryptoData create(String json) throws JSONException {
    JSONObject object = new JSONObject(json);

    CryptoData cryptoData = new CryptoData();
    cryptoData.data = Base64.decode(object.getString("data").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    cryptoData.iv = Base64.decode(object.getString("iv").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    cryptoData.salt = Base64.decode(object.getString("salt").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

    return cryptoData;
  }

  public static String encrypt(String cryptoKey, String text, String password, Context context) throws VaultError {
    try {
      String textToEncrypt = text;

      // Mix in an additional encrypted salted password if requested
      if(password != null) {
        // The password layer is applied before the Keystore layer, so the Keystore key encrypts
        // the password-wrapped text.
        textToEncrypt = PasswordBasedCrypto.encrypt(password, text);
      }

      SecretKey secretKey = getOrCreateKey(cryptoKey, context);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      // No IV is supplied, so the cipher picks a random one; it is read right away because decrypt
      // needs the same IV.
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);

      byte[] iv = cipher.getIV();
      byte[] data = textToEncrypt.getBytes(StandardCharsets.UTF_8);

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      int offset = 0;
      int chunkSize;
      byte[] chunk;
      // For example, 5000 bytes are fed as 2028, 2028 and 944 bytes, and doFinal then adds the
      // padding. Empty input skips the loop, and doFinal returns a single 16-byte padding block.
      while (offset < data.length) {
        chunkSize = Math.min(CHUNK_SIZE, data.length - offset);
        chunk = cipher.update(data, offset, chunkSize);
        // update returns null when it produces no output, so each chunk is checked before it is
        // written.
        if (chunk != null) {
          outputStream.write(chunk);
        }

        offset += chunkSize;
      }

      chunk = cipher.doFinal();
      if (chunk != null) {
        outputStream.write(chunk);
      }

      byte[] encrypted = outputStream.toByteArray();
      outputStream.close();

      return create(encrypted, iv, new byte[]{}).toJSON();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      throw new UnexpectedKeystoreError(e.getLocalizedMessage());
    } catch (Exception e) {
      throw new VaultError("CryptoData.encrypt, " + e);
    }
  }

  /**
   * A JSONException from malformed input is rethrown unchanged, while other failures are wrapped
   * in VaultError.
   */
  public static String decrypt(String cryptoKey, String json, String password, Context context) throws VaultError, JSONException {
    try {
      CryptoData cryptoData = create(json);
      SecretKey secretKey = getOrCreateKey(cryptoKey, context);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

      IvParameterSpec spec = new IvParameterSpec(cryptoData.iv);
      // The IV stored by encrypt must be used here; the CBC key cannot decrypt correctly with any
      // other.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      int offset = 0;
      int chunkSize;
      byte[] chunk;
      while (offset < cryptoData.data.length) {
        chunkSize = Math.min(CHUNK_SIZE, cryptoData.data.length - offset);

        chunk = cipher.update(cryptoData.data, offset, chunkSize);
        if (chunk != null) {
          outputStream.write(chunk);
        }

        offset += chunkSize;
      }

      // doFinal checks and removes the padding, so a wrong IV or corrupted data usually fails here
      // and becomes a VaultError.
      chunk = cipher.doFinal();
      if (chunk != null) {
        outputStream.write(chunk);
      }

      byte[] decrypted = outputStream.toByteArray();
      outputStream.close();

      String text = new String(decrypted, StandardCharsets.UTF_8);

      if(password != null) {
        // The decrypted text is itself CryptoData JSON from the password layer; a parse failure
        // reaches the caller as JSONException.
        CryptoData passwordCryptoData = CryptoData.create(text);
        text = PasswordBasedCrypto.decrypt(password, passwordCryptoData);
      }

      return text;
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      throw new UnexpectedKeystoreError(e.getLocalizedMessage());
    } catch (JSONException e) {
      // Pass this exception back up to the caller
      e.printStackTrace();
      throw e;
    } catch (Exception e) {
      throw new VaultError("CryptoData.decrypt, " + e);
    }
  }

  public String toJSON() throws JSONException {
    JSONObject object = new JSONObject();

    // Base64.DEFAULT inserts line breaks, and decoding with DEFAULT in create accepts them, so the
    // round trip stays consistent.
    object.put("data", Base64.encodeToString(data, Base64.DEFAULT));
    object.put("iv", Base64.encodeToString(iv, Base64.DEFAULT));
    object.put("salt", Base64.encodeToString(salt, Base64.DEFAULT));

    return object.toString();
  }

  /**
   * The key is generated only if the alias is absent and does not require user authentication, so
   * encrypt and decrypt work without a prompt; an existing key under the alias is returned as it
   * is.
   */
  private static SecretKey getOrCreateKey(String cryptoKey, Context context) throws VaultError {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      SecretKey key = (SecretKey) keyStore.getKey(cryptoKey, null);
      if (key == null) {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        String blockMode = KeyProperties.BLOCK_MODE_CBC;
        String padding = KeyProperties.ENCRYPTION_PADDING_PKCS7;

        int keyProperties = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(cryptoKey, keyProperties)
          .setBlockModes(blockMode)
          .setUserAuthenticationRequired(false) // NOTE: this is the default
          .setEncryptionPaddings(padding);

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
      throw new VaultError("CryptoData.getOrCreateKey, " + e);
    }
  }
}
