/*
 * Turns raw numbers and past dates into short display strings: counts with K or M suffixes, and
 * elapsed time in the largest whole unit.
 */
package com.sylaro.socialpyre.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Common formatting utilities
 */
public class FormatUtils {

    /**
     * Abbreviates number using a metric based system, K = 1,000 and M = 1,000,000
     * @param m Number to be abbreviated
     * @return String containing formatted number
     */
    public static String metric(long m){
        String s = "";
        // Integer division picks the unit: values of one million or more take the M branch, and
        // values of one thousand or more take K. Negative values fail both tests and print
        // unchanged.
        if((m / (long)1e6) > 0){
            double prec = ((double)m/1e6);
            // Rounds to two decimals, and doubleValue drops trailing zeros, so 1,500,000 gives
            // 1.5M and 1,234,567 gives 1.23M.
            s = BigDecimal.valueOf(prec).setScale(2, RoundingMode.HALF_UP).doubleValue() + "M";
        }
        else if((m / (long)1e3) > 0){
            double prec = ((double)m/1e3);
            s = BigDecimal.valueOf(prec).setScale(2, RoundingMode.HALF_UP).doubleValue() + "K";
        }
        else{
            s = m + "";
        }
        return s;
    }

    /**
     * Outputs a string explaining how long since a past time
     * @param date Time in the past
     * @return String explaining amount of time since time
     */
    public static String since(Date date){
        String s = "";
        Date start = new Date();
        // A date in the future gives a negative diff, which fails every greater-than-zero test and
        // ends in the seconds branch with a negative count.
        long diff = start.getTime() - date.getTime();
        // A year is a fixed 365 days and a month a fixed 30 days, so 45 days gives 1 month and 400
        // days gives 1 year. Units are tried largest first, and the first nonzero quotient wins.
        long year = diff / (1000L * 60 * 60 * 24 * 365);
        if(year > 0){
            s = year > 1 ? year + " years" : year + " year";
        }
        else{
            long month = diff / (1000L * 60 * 60 * 24 * 30);
            if(month > 0){
                s = month > 1 ? month + " months" : month + " month";
            }
            else{
                // This product, 86,400,000, still fits in an int.
                long day = diff / (1000 * 60 * 60 * 24);
                if(day > 0){
                    s = day > 1 ? day + " days" : day + " day";
                }
                else{
                    long hour = diff / (1000 * 60 * 60);
                    if(hour > 0){
                        s = hour > 1 ? hour + " hours" : hour + " hour";
                    }
                    else{
                        long minute = diff / (1000 * 60);
                        if(minute > 0){
                            s = minute > 1 ? minute + " minutes" : minute + " minute";
                        }
                        else{
                            long second = diff / 1000;
                            s = second + " seconds";
                        }
                    }
                }
            }
        }
        return s;
    }
}
