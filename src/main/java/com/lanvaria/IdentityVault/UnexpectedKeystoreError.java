package com.lanvaria.IdentityVault;

public class UnexpectedKeystoreError extends VaultError {
  /**
   * Vault code 3; the given text follows a fixed prefix in the message.
   */
  public UnexpectedKeystoreError(String message) {
    super("Unexpected keystore error: " + message, 3);
  }
}
