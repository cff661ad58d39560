/*
 * Holds the overlay's text key and two small helpers.
 */
package com.garnetia.opldpfmonitorfree;

/**
 * Keys shared between the app's parts.
 */
class ExtraKeys {

    /**
     * The extra under which PopUpIcon reads the text it shows.
     */
    static final String MESSAGE = "PID_MESSAGE";

    static String keyFor(int value) {
        // Six upper-case hex digits, zero-padded: 255 gives 0000FF.
        return String.format("%06X", value);
    }

    static int combine(int high, int low) {
        return MathUtils.scaleValue(high | low >> 8);
    }
}
