package com.lanvaria.IdentityVault;

/**
 * Base of the vault errors; each subclass has its own code and message, and VaultErrors turns one
 * into the JSON that reaches the caller.
 */
public class VaultError extends Exception {
  private final int errorCode;

  /**
   * Code 0 marks a generic error; the subclasses carry fixed codes from 1 to 9.
   */
  public VaultError(String message) {
    this(message, 0);
  }

  protected VaultError(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
