/*
 * Holds a server time zone entry and formats it for display through a java.util.TimeZone looked up
 * by id. Both methods read the current time in that zone on each call.
 */
package com.vallenia.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class kTimeZone {

    public String id, offset, displayName;

    public String getFullName() {
        TimeZone tz = TimeZone.getTimeZone(this.id);
        Calendar c = Calendar.getInstance(tz);
        Date currentLocalTime = c.getTime();
        DateFormat date = new SimpleDateFormat("ZZZZ");
        date.setTimeZone(tz);
        String localTime = date.format(currentLocalTime);

        // Gives displayName followed by the zone's current offset in parentheses.
        return String.format("%s (%s)", this.displayName, localTime);
    }

    /**
     * An unknown id falls back to GMT.
     */
    public String getTimeZoneTime() {
        TimeZone tz = TimeZone.getTimeZone(this.id);
        Calendar c = Calendar.getInstance(tz);
        String am_pm = "PM";
        if (c.get(Calendar.AM_PM) == Calendar.AM) {
            am_pm = "AM";
        }
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: 00:05 becomes "12:05 AM" and 13:40
        // becomes "01:40 PM".
        return String.format("%02d:%02d %s", c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR), c.get(Calendar.MINUTE), am_pm);
    }
}
