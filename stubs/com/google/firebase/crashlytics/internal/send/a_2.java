// Stand-in for crash reporting's internal logger, which no registry serves: logs what it is given.
package com.google.firebase.crashlytics.internal.send;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class a_2 {
    private static final Logger LOGGER = Logger.getLogger("crashlytics");

    public static void o(String message, Method method, Exception exception) {
        LOGGER.log(Level.WARNING, message + method, exception);
    }
}
