/*
 * Holds one process-wide logging callback and level in static fields; log packs each message with
 * the current level and hands it to the callback, or drops it when none is set.
 */
package com.lanvaria.IdentityVault;

import androidx.arch.core.util.Function;

public class IVLogger {
    private static Function<IVLoggingData, Void> callbackForLogging;
    private static Integer loggingLevel = 0;

    public static void setCallbackForLogging(Function<IVLoggingData, Void> _callbackForLogging) {
        callbackForLogging = _callbackForLogging;
    }
    public static void setLoggingLevel(Integer level) {
        loggingLevel = level;
    }
    public static void log(String msg, IVLogType level) {
        IVLoggingData data = new IVLoggingData(msg, level, loggingLevel);
        if (callbackForLogging != null) {
            callbackForLogging.apply(data);
        }
    }
}
