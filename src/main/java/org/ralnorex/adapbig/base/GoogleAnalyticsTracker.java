package org.ralnorex.adapbig.base;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * STAND-IN for the analytics service: nothing is sent anywhere, each event is only logged.
 */
public class GoogleAnalyticsTracker {

    private static final Logger LOGGER = LogManager.getLogger(GoogleAnalyticsTracker.class);

    public static void trackEvent(String action, long value) {
        LOGGER.debug(String.format("Analytics event %s (%d)", action, value));
    }
}
