/*
 * Protects vault data with a random master passcode that is itself kept encrypted in the vault's
 * SharedPreferences under "mk". Two schemes share that entry: paired encrypt/decrypt AES keys in
 * the Android key store, set up by setupEncryption, or a caller-supplied Cipher handed to
 * setMasterKeyCipher, which decrypts the passcode or creates it first. On a locked vault that
 * exists, setMasterKeyCipher has to run before unlock, because unlock throws
 * MissingBiometricsError without a cipher unless the vault is new or pending. lock and clear drop
 * the cipher and passcode, and the invalidated flag blocks unlocking and storing.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityStrongVault extends VaultBase {
    protected String masterPasscode;

    /**
     * While true, unlocking a locked vault and storeData both throw MismatchedDeviceSecurityVault;
     * only setIsInvalidated and clear reset it.
     */
    protected boolean invalidated = false;
    protected Cipher masterKeyCipher;

    public DeviceSecurityStrongVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    public void setIsInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    /**
     * Determine if there is a paired AES key entry in the Android key store.
     */
    protected boolean isAESPairedKeyEncrypted() throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String encryptKey = biometricCypherKey + "-encrypt_key";
            String decryptKey = biometricCypherKey + "-decrypt_key";

            boolean hasEncryptKey = keyStore.containsAlias(encryptKey);
            boolean hasDecryptKey = keyStore.containsAlias(decryptKey);

            // Only both aliases together count as paired keys; a single leftover alias reads as
            // false.
            return hasEncryptKey && hasDecryptKey;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("DeviceSecurityStrongVault.isAESPairedKeyEncrypted, " + e);
        }
    }

    protected String getVaultType() {
        return "DeviceSecurity";
    }
    protected String getPasscode() {
        return masterPasscode;
    }
    protected String getVaultStrength() {
        return "Strong";
    }

    public void clear() throws VaultError {
        super.clear();

        masterKeyCipher = null;
        masterPasscode = null;
        invalidated = false;

        // Key store entries are removed only when both aliases exist; the check itself can throw
        // VaultError.
        if (isAESPairedKeyEncrypted()) {
            BiometricCipherHelper.removeKey(biometricCypherKey + "-encrypt_key");
            BiometricCipherHelper.removeKey(biometricCypherKey + "-decrypt_key");
        }
    }

    public boolean isLocked() {
        // An empty vault is never reported locked, even with no data in memory.
        return data == null && !isEmpty();
    }

    public void lock(boolean isUserInitiated) {
        // The secrets are dropped before the base lock runs, so any later unlock of a stored vault
        // needs setMasterKeyCipher again.
        masterKeyCipher = null;
        masterPasscode = null;
        super.lock(isUserInitiated);
    }

    public void unlock(boolean createIfMissing) throws VaultError {
        if (!this.isLocked()) {
            // Already unlocked: if nothing is stored and no paired keys exist, a new passcode and
            // an empty map are created and written; otherwise nothing happens.
            if (this.isEmpty() && !this.isAESPairedKeyEncrypted()) {
                this.setupEncryption();
                if (this.data == null) {
                    this.data = new HashMap<>();
                }
                this.storeData();
            }
        } else if (!doesVaultExist() && !createIfMissing) {
            // nothing to unlock
        } else if (this.invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        } else if (this.masterKeyCipher == null) {
            boolean isEmpty = this.isEmpty();
            // A vault that neither exists nor holds data, or one awaiting setup in
            // StateStore.pendingVault, gets new paired-key encryption, and the pending case skips
            // the base unlock; any other vault needs setMasterKeyCipher first.
            boolean isPending = StateStore.pendingVault != null;
            if ((isEmpty && !doesVaultExist()) || isPending) {
                this.setupEncryption();
                if (!isPending) {
                    super.unlock(createIfMissing);
                }
            } else {
                throw new MissingBiometricsError();
            }
        } else {
            // With a cipher, the base unlock runs, and if paired keys are absent the old single
            // key is removed, paired encryption is set up with a new passcode, and the data is
            // stored again after masterPasscode changes.
            super.unlock(createIfMissing);
            if (!this.isAESPairedKeyEncrypted()) {
                BiometricCipherHelper.removeKey(this.biometricCypherKey);
                this.setupEncryption();
                this.storeData();
            }
        }
    }

    protected void storeData() throws VaultError {
        if (this.invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }

        super.storeData();
    }


    private void setupEncryption() throws VaultError {
        long startTime = System.nanoTime();

        // Each call makes a new passcode and overwrites "mk", replacing any earlier entry; apply()
        // writes asynchronously, so the method does not wait for disk.
        this.masterPasscode = PairedAESKeysHelper.generateSecurePassword();
        String jsonString = PairedAESKeysHelper.encryptMasterPasscode(biometricCypherKey, config.deviceSecurityType, masterPasscode);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("mk", jsonString);
        editor.apply();

        // Dividing nanoseconds by 1000000 gives whole milliseconds by integer division, e.g.
        // 2700000 ns logs 2ms.
        long elapsedTime = System.nanoTime() - startTime;
        Log.i("IV", "DeviceSecurityStrongVault setupEncryption() took: " + elapsedTime/1000000 + "ms");
    }
    protected void clearStoredData() throws VaultError {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The "mk" entry is removed before the base cleanup, so doesMasterPasscodeExist then
        // returns false.
        editor.remove("mk");
        editor.apply();

        super.clearStoredData();
    }

    public void setMasterKeyCipher(Cipher masterKeyCipher) throws VaultError {
        this.masterKeyCipher = masterKeyCipher;

        // With paired keys, the "encryptedPassword" field is Base64-decoded and decrypted with the
        // cipher, and the plain bytes are re-encoded as Base64 without line breaks to form the
        // passcode. A missing entry or field, or a failed doFinal, ends as VaultError.
        if (this.isAESPairedKeyEncrypted()) {
            try {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);

                String jsonString = sharedPreferences.getString("mk", null);
                if (jsonString == null) {
                    throw new Exception("No master passcode entry found");
                }

                JSONObject jsonObject = new JSONObject(jsonString);

                String encryptedPassword = jsonObject.getString("encryptedPassword");

                byte[] decodedPassword = PairedAESKeysHelper.encodeBase64StringToBytes(encryptedPassword);

                byte[] decryptedPassword = this.masterKeyCipher.doFinal(decodedPassword);

                this.masterPasscode = Base64.encodeToString(decryptedPassword, Base64.NO_WRAP);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new VaultError("DeviceSecurityStrongVault.setMasterKeyCipher, " + e);
            }
        } else {
            // Without paired keys, the stored entry is decrypted as UTF-8 text; when no entry
            // exists, a 64-character passcode is made and saved encrypted with this same cipher.
            String passcode = this.loadMasterPasscode(this.masterKeyCipher);
            if (passcode != null) {
                this.masterPasscode = passcode;
            } else {
                this.masterPasscode = this.getRandomPasscode();
                this.storeMasterPasscode(this.masterPasscode);
            }
        }
    }

    public boolean doesMasterPasscodeExist() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);

        String jsonString = sharedPreferences.getString("mk", null);
        return jsonString != null;
    }

    public String getIVString() throws VaultError {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String jsonString = sharedPreferences.getString("mk", null);
            if (jsonString == null) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(jsonString);

            // Returns the stored "iv" field, or null when there is no entry; a missing field
            // raises JSONException, which is wrapped as VaultError.
            return jsonObject.getString("iv");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError("DeviceSecurityStrongVault.getIVString, " + e);
        }
    }

    public CryptoData getMasterKeyCryptoData() throws VaultError {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String cypherJSONString = sharedPreferences.getString("mk", null);
            if (cypherJSONString == null) {
                return null;
            }

            return CryptoData.create(cypherJSONString);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError("DeviceSecurityStrongVault.getMasterKeyCryptoData, " + e);
        }
    }

    private String loadMasterPasscode(Cipher cipher) throws VaultError {
        try {
            CryptoData cryptoData = this.getMasterKeyCryptoData();
            if (cryptoData == null) {
                return null;
            }

            // Any doFinal failure, such as a cipher not set up to decrypt this entry, surfaces as
            // VaultError.
            byte[] decryptedBytes = cipher.doFinal(cryptoData.data);

            return new String(decryptedBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("DeviceSecurityStrongVault.loadMasterPasscode, " + e);
        }
    }

    private String getRandomPasscode() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(64);
        // Draws 64 characters from a 70-character alphabet of 62 letters and digits plus 8
        // symbols; nextInt(70) yields 0 to 69, always a valid index.
        for (int i = 0; i < 64; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*".charAt(random.nextInt(70)));
        }
        return sb.toString();
    }

    private void storeMasterPasscode(String passcode) throws VaultError {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The IV is read from the cipher and saved beside the ciphertext with an empty third
            // field, and it is what getIVString later returns.
            byte[] iv = masterKeyCipher.getIV();

            byte[] data = passcode.getBytes(StandardCharsets.UTF_8);

            byte[] encryptedPasscode = this.masterKeyCipher.doFinal(data);

            CryptoData cryptoData = CryptoData.create(encryptedPasscode, iv, new byte[0]);

            editor.putString("mk", cryptoData.toJSON());
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("DeviceSecurityStrongVault.storeMasterPasscode, " + e);
        }
    }
}
