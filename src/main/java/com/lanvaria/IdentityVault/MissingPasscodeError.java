package com.lanvaria.IdentityVault;

public class MissingPasscodeError extends VaultError {
  /**
   * True when the vault does not exist yet, so the passcode asked for is a new one.
   */
  public final boolean isPasscodeSetRequest;

  /**
   * Vault code 9; the flag tells the caller whether to ask for a new passcode.
   */
  public MissingPasscodeError(boolean isPasscodeSetRequest) {
    super("A passcode is needed to unlock the vault; set it with setCustomPasscode", 9);
    this.isPasscodeSetRequest = isPasscodeSetRequest;
  }
}
