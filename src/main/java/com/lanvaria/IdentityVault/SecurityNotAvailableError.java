package com.lanvaria.IdentityVault;

/**
 * Vault code 6; the device plugin reports the same case as 4.
 */
public class SecurityNotAvailableError extends VaultError {
  public SecurityNotAvailableError() {
    super("No biometric or device security hardware is available", 6);
  }
}
