package com.velletor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostic log for failures that the UI recovers from. Never throws, so it is safe in handlers
 * and in the default uncaught-exception handler.
 */
public final class RuntimeDiagnostics {

    private static final Logger LOG = Logger.getLogger(RuntimeDiagnostics.class.getName());

    private RuntimeDiagnostics() { }

    public static void log(String source, String message) {
        log(source, message, null);
    }

    public static void log(String source, String message, Throwable error) {
        try {
            LOG.log(error == null ? Level.INFO : Level.WARNING, "[" + source + "] " + message, error);
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }
}
