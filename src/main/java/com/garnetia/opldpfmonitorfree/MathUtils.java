package com.garnetia.opldpfmonitorfree;

import java.text.DecimalFormat;

/**
 * Math functions needed by various classes
 *
 */
public class MathUtils {

    static DecimalFormat decimalFormat =new DecimalFormat("#,##0.0");
    static int retryLimit=5;

    static int scaleValue( int raw ){
        // For example raw 12 gives 2 * 2543 = 5086; raw below 10 goes negative.
        return (raw-10)*2543;
    }
}
