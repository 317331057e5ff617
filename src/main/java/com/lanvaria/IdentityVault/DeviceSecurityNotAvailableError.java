/*
 * Device error with code 4, for a device without security hardware.
 */
package com.lanvaria.IdentityVault;

public class DeviceSecurityNotAvailableError extends DeviceError {
  public DeviceSecurityNotAvailableError() {
    super("No biometric or device security hardware is available", 4);
  }
}
