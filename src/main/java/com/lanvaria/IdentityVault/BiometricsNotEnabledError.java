/*
 * Vault error with code 7, for a device with no enrolled authentication.
 */
package com.lanvaria.IdentityVault;

public class BiometricsNotEnabledError extends VaultError {
  public BiometricsNotEnabledError() {
    super("No biometrics or device credential are enrolled", 7);
  }
}
