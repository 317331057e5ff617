/*
 * Vault error with code 2, for a vault that needs device authentication first.
 */
package com.lanvaria.IdentityVault;

public class MissingBiometricsError extends VaultError {
  public MissingBiometricsError() {
    super("The vault needs device authentication before it can be unlocked", 2);
  }
}
