/*
 * Vault error with code 8 whose message names the vault by its config key.
 */
package com.lanvaria.IdentityVault;

public class MismatchedDeviceSecurityVault extends VaultError {
  public MismatchedDeviceSecurityVault(IdentityVaultConfig config) {
    super("The device security of vault \"" + config.key + "\" no longer matches this device", 8);
  }
}
