package com.lanvaria.IdentityVault;

import org.json.JSONObject;

public class DeviceErrors {
  /**
   * The JSON form of an error, {"code", "message"}, as it travels in "errorJson".
   */
  public static JSONObject toJSON(DeviceError error) {
    // Same code and message shape as vault errors, though the two code sets overlap.
    return VaultErrors.toJSON(error.getErrorCode(), error.getMessage());
  }
}
