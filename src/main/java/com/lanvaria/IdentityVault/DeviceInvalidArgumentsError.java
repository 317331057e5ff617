/*
 * Device error with code 5 whose message names the bad argument.
 */
package com.lanvaria.IdentityVault;

public class DeviceInvalidArgumentsError extends DeviceError {
  public DeviceInvalidArgumentsError(String message) {
    super(message, 5);
  }
}
