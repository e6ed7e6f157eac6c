/*
 * Forwards warnings and errors to one java.util.logging logger named "com.ixtalin", at the WARNING
 * and SEVERE levels.
 */
package com.ixtalin.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ATLogger {

    private static final Logger LOG = Logger.getLogger("com.ixtalin");

    public static void warn(String message) {
        LOG.warning(message);
    }

    public static void error(String message, Throwable throwable) {
        LOG.log(Level.SEVERE, message, throwable);
    }
}
