/*
 * Vault error with code 1; getDecryptionCipher throws it when the decrypt key was permanently
 * invalidated.
 */
package com.lanvaria.IdentityVault;

public class InvalidatedCredentialsError extends VaultError {
  public InvalidatedCredentialsError() {
    super("The biometric credentials of this device have changed; the vault data is lost", 1);
  }
}
