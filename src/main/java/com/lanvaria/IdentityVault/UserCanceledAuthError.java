package com.lanvaria.IdentityVault;

/**
 * Vault code 5; the device plugin reports the same cancel as 3.
 */
public class UserCanceledAuthError extends VaultError {
  public UserCanceledAuthError() {
    super("The user canceled the authentication", 5);
  }
}
