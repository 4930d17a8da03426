/*
 * Turns a server timestamp into a short relative "time ago" label written in Ethiopic script.
 * getShortDateTime parses the string and passes the Date to getStringShortDateTime. That method
 * splits the elapsed seconds into units and reports only the largest nonzero one.
 */
package com.torbetra.noticias.ts_util;

import com.socks.library.KLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ETHDateTime {

    private static final int MILLIS_IN_SECOND = 1000;

    /**
     * No time zone is set on the format, so the text is read in the device's default zone. A
     * string that does not match the pattern is logged and yields null.
     */
    public static String getShortDateTime(String timestamp){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
        Date ts = null;
        try {
            ts = inputFormat.parse(timestamp);

        } catch (ParseException e) {
            e.printStackTrace();
            KLog.e("ZZ",e.toString());
            return null;
        }
        return ETHDateTime.getStringShortDateTime(ts);
    }

    /**
     * Example: 90061 elapsed seconds give years, months = 0, days = 1, hours = 1, minutes = 1,
     * seconds = 1, so only the day count appears. The result is null when under one second has
     * passed. For a future date, Java's truncating division gives negative counts, for example
     * -5000 s gives hours = -1. A null oldDate throws NullPointerException.
     */
    public static String getStringShortDateTime(Date oldDate){
        String tsShort = null;

        Date now = Calendar.getInstance().getTime();
        long timeDiffMillis = now.getTime() - oldDate.getTime();

        long timeDiffInSeconds = timeDiffMillis/MILLIS_IN_SECOND;
        System.out.println("difference in secs: "+timeDiffInSeconds);

        // years and months are approximated as 360 and 30 days
        long years= timeDiffInSeconds / 31104000;
        // 31104000 is 360 × 86400 and 2592000 is 30 × 86400. Each remainder feeds the next smaller
        // unit.
        timeDiffInSeconds=timeDiffInSeconds % 31104000;

        long months= timeDiffInSeconds / 2592000;
        timeDiffInSeconds=timeDiffInSeconds % 2592000;

        long days= timeDiffInSeconds / (60*60*24);
        timeDiffInSeconds=timeDiffInSeconds % (60*60*24);

        long hours= timeDiffInSeconds / (60*60);
        timeDiffInSeconds=timeDiffInSeconds % (60*60);

        long minutes= timeDiffInSeconds / 60;
        timeDiffInSeconds=timeDiffInSeconds % 60;

        long seconds= timeDiffInSeconds;

        // The branch order picks the largest nonzero unit, and all smaller units are dropped from
        // the label.
        if(years != 0){
            tsShort  = "ከ" + years +" ዓመት በፊት";
        }else if(months != 0){
            tsShort  =  "ከ" + months +" ወር በፊት";
        }else if(days != 0){
            tsShort  = "ከ" + days +" ቀን በፊት";
        }else if (hours != 0){
            tsShort = "ከ"+ hours+" ሰዓት በፊት";
        }else if (minutes != 0){
            tsShort = "ከ" + minutes+" ደቂቃ በፊት";
        }else if (seconds != 0){
            tsShort = "ከ" + seconds+" ሰከንድ በፊት";
        }

        return tsShort;
    }
}
