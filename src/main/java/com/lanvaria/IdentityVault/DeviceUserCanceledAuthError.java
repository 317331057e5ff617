/*
 * Device error with code 3; the tests expect it when a prompt is canceled.
 */
package com.lanvaria.IdentityVault;

public class DeviceUserCanceledAuthError extends DeviceError {
  public DeviceUserCanceledAuthError() {
    super("The user canceled the authentication", 3);
  }
}
