package com.lanvaria.IdentityVault;

/**
 * Base of the device plugin's errors; each subclass has its own code and message, and
 * DeviceErrors turns one into the JSON that reaches the caller.
 */
public class DeviceError extends Exception {
  private final int errorCode;

  /**
   * Code 0 marks an unclassified error; the subclasses use 1 to 5.
   */
  public DeviceError() {
    this("Unknown error");
  }

  public DeviceError(String message) {
    this(message, 0);
  }

  protected DeviceError(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
