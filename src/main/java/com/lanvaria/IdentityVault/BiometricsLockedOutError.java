/*
 * Vault error with code 4; VaultBase.handleError can clear the vault on it.
 */
package com.lanvaria.IdentityVault;

public class BiometricsLockedOutError extends VaultError {
  public BiometricsLockedOutError() {
    super("Biometrics are locked out after too many failed attempts", 4);
  }
}
