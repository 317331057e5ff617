/*
 * Device error with code 2, for a device with no enrolled authentication.
 */
package com.lanvaria.IdentityVault;

public class DeviceBiometricsNotEnabledError extends DeviceError {
  public DeviceBiometricsNotEnabledError() {
    super("No biometrics or device credential are enrolled", 2);
  }
}
