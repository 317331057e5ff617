/*
 * Device error with code 1; the tests expect it after a prompt lockout.
 */
package com.lanvaria.IdentityVault;

public class DeviceBiometricsLockedOutError extends DeviceError {
  public DeviceBiometricsLockedOutError() {
    super("Biometrics are locked out after too many failed attempts", 1);
  }
}
