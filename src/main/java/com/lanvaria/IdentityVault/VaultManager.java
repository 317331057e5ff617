/*
 * Turns a config into a vault according to its type, choosing the strong or weak device-security
 * vault by androidBiometricsPreferStrongVaultOrSystemPasscode, and registers it in a static map
 * under its config key. A later vault with the same key replaces the earlier one, and getVault
 * returns null for a key never registered.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Builds the vaults from their configs and keeps each under its key, where the prompt activity
 * finds it.
 */
public class VaultManager {
  private static final HashMap<String, VaultBase> vaults = new HashMap<>();

  public static VaultBase getVault(String key) {
    return vaults.get(key);
  }

  public static VaultBase createVault(IdentityVaultConfig config, AppCompatActivity activity) throws VaultError {
    VaultBase vault;
    switch (config.type) {
      case "InMemory":
        vault = new InMemoryVault(config, activity);
        break;
      case "CustomPasscode":
        vault = new CustomPasscodeVault(config, activity);
        break;
      case "DeviceSecurity":
        // Any other value, null included, gives the weak vault.
        if ("StrongVault".equals(config.androidBiometricsPreferStrongVaultOrSystemPasscode)) {
          vault = new DeviceSecurityStrongVault(config, activity);
        } else {
          vault = new DeviceSecurityWeakVault(config, activity);
        }
        break;
      default:
        // An unknown type throws before the logger or the map are touched.
        throw new VaultError("Unknown vault type: " + config.type);
    }
    // The level is set on the shared logger, so the most recently created vault's level applies.
    IVLogger.setLoggingLevel(config.logLevel);
    vaults.put(config.key, vault);
    return vault;
  }
}
