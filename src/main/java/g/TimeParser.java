/*
 * Parses the server's RFC 3339 timestamps ("2026-01-02T03:04:05Z", "2026-01-02T11:04:05.250+08:00")
 * into epoch milliseconds. A missing zone, a bad field or an impossible date throws
 * IllegalArgumentException.
 */
package g;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {
    /**
     * Groups 1–6 hold the date and time, 7 the optional fraction, 8 "Z", and 9–11 the sign, hours
     * and minutes of a numeric offset whose colon is optional.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(?:([Zz])|([+-])(\\d{2}):?(\\d{2}))");

    private TimeParser() {
    }

    public static long parse(String text) {
        Matcher m = text == null ? null : FORMAT.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("invalid timestamp");
        }
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // With leniency off, getTimeInMillis throws for impossible fields such as month 13 or
        // 2026-02-30 instead of rolling them over.
        calendar.setLenient(false);
        calendar.clear();
        // Calendar months are zero-based, so "01" becomes 0. Because of the clear() above,
        // milliseconds start at zero.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis;
        try {
            millis = calendar.getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("invalid timestamp", ex);
        }
        String fraction = m.group(7);
        if (fraction != null) {
            // Only the first three digits count; "25" is 250 ms.
            millis += Integer.parseInt((fraction + "00").substring(0, 3));
        }
        if (m.group(8) == null) {
            int hours = Integer.parseInt(m.group(10));
            int minutes = Integer.parseInt(m.group(11));
            if (hours > 23 || minutes > 59) {
                throw new IllegalArgumentException("invalid timestamp offset");
            }
            long offset = (hours * 60L + minutes) * 60000L;
            // Local time is UTC plus the offset, so the offset is subtracted: "11:04:05+08:00"
            // loses 28,800,000 ms and gives 03:04:05Z, while a "-" offset is added.
            millis -= "+".equals(m.group(9)) ? offset : -offset;
        }
        return millis;
    }
}
