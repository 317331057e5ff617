package com.lanvaria.IdentityVault;

/**
 * One logged message, its type and the logging level configured when it was logged.
 */
public class IVLoggingData {
  private final String message;
  private final IVLogType type;
  private final Integer loggingLevel;

  /**
   * All three fields are final and set only here; loggingLevel is boxed and kept as given, null
   * included.
   */
  public IVLoggingData(String message, IVLogType type, Integer loggingLevel) {
    this.message = message;
    this.type = type;
    this.loggingLevel = loggingLevel;
  }

  public String getMessage() {
    return message;
  }

  public IVLogType getType() {
    return type;
  }

  public Integer getLoggingLevel() {
    return loggingLevel;
  }
}
