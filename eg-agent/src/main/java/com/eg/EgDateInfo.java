package com.eg;

import java.util.Date;

/**
 * The current date for the agent's logs and counters.
 */
public class EgDateInfo {

    /** The current date as text. */
    public String egetDate() {
        return new Date().toString();
    }

    /** The current time in milliseconds since the epoch, which is in UTC whatever the argument. */
    public long egetUTCDate(boolean local) {
        return System.currentTimeMillis();
    }
}
