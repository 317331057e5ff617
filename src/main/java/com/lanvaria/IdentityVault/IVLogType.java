/*
 * Kind of message passed to IVLogger.log: informational or error.
 */
package com.lanvaria.IdentityVault;

public enum IVLogType {
  INFO,
  ERROR
}
