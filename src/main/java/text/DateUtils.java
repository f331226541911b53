package text;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locale.LocaleManager;

/**
 * Dates as the taxi server writes them (ISO 8601 with an offset, or the 14-digit
 * "yyyyMMddHHmmss" in the city's time) and as the screens show them.
 */
public final class DateUtils {
    /** The server's compact form of a date and time, in the city's time. */
    private static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    private static final String DISPLAY_DATE_TIME = "dd.MM.yyyy HH:mm";
    private static final String DISPLAY_TIME = "HH:mm";
    private static final Pattern ISO_8601 = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");
    private static final Pattern ISO_OFFSET = Pattern.compile("(Z|[+-]\\d{2}(?::?\\d{2})?)$");

    private DateUtils() {
    }

    // region parsing

    /** The moment an ISO 8601 text names (without an offset: in the device's zone); null when unreadable. */
    public static Calendar parseIso8601(String text) {
        if (text == null) {
            return null;
        }
        final Matcher m = ISO_8601.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        final TimeZone zone = m.group(8) != null ? TimeZone.getTimeZone(zoneId(m.group(8))) : TimeZone.getDefault();
        final Calendar calendar = Calendar.getInstance(zone);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null) {
            final String fraction = (m.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        final Calendar local = Calendar.getInstance();
        local.setTimeInMillis(calendar.getTimeInMillis());
        return local;
    }

    /** The zone of an ISO 8601 text's offset (its minutes from UTC); the device's when it has none. */
    public static TaxophoneTimeZone parseTimeZone(String text) {
        final Matcher m = text != null ? ISO_OFFSET.matcher(text.trim()) : null;
        if (m == null || !m.find()) {
            return TaxophoneTimeZone.CURRENT;
        }
        final TimeZone zone = TimeZone.getTimeZone(zoneId(m.group(1)));
        return new TaxophoneTimeZone(zone.getRawOffset() / 60000);
    }

    private static String zoneId(String offset) {
        if ("Z".equals(offset)) {
            return "UTC";
        }
        final String digits = offset.replace(":", "");
        return "GMT" + digits.substring(0, 3) + (digits.length() > 3 ? ":" + digits.substring(3) : "");
    }

    /** A server date: the 14-digit form (read in the device's zone) or ISO 8601; null when unreadable. */
    public static Calendar parseCalendar(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        final String trimmed = text.trim();
        if (trimmed.matches("\\d{14}")) {
            final SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
            format.setLenient(false);
            try {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(trimmed));
                return calendar;
            } catch (ParseException e) {
                return null;
            }
        }
        return parseIso8601(trimmed);
    }

    /** Like parseCalendar, as a Date. */
    public static Date parseDate(String text) {
        final Calendar calendar = parseCalendar(text);
        return calendar != null ? calendar.getTime() : null;
    }

    /** The start (midnight) of the day of a server date; null when unreadable. */
    public static Calendar getDay(String text) {
        final Calendar day = parseCalendar(text);
        if (day != null) {
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
        }
        return day;
    }

    // endregion

    // region formatting

    /** ISO 8601 in the zone, e.g. "2024-05-01T14:30:00+03:00". */
    public static String formatIso8601(Date date, TaxophoneTimeZone zone) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(toJavaZone(zone));
        return format.format(date);
    }

    /** The server's 14-digit form of the moment, in the zone's time. */
    public static String toTaxophoneTime(Date date, TaxophoneTimeZone zone) {
        final SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(toJavaZone(zone));
        return format.format(date);
    }

    /** The date and time as the zone's clock shows them ("dd.MM.yyyy HH:mm"). */
    public static String formatDate(Date date, TaxophoneTimeZone zone) {
        final SimpleDateFormat format = new SimpleDateFormat(DISPLAY_DATE_TIME, LocaleManager.getInstance().getLocale());
        format.setTimeZone(toJavaZone(zone));
        return format.format(date);
    }

    /** The date and time for the screen ("dd.MM.yyyy HH:mm"); empty for no date. */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DISPLAY_DATE_TIME, LocaleManager.getInstance().getLocale()).format(date);
    }

    /** The time of day ("HH:mm"); empty for no date. */
    public static String formatTime(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        return new SimpleDateFormat(DISPLAY_TIME, LocaleManager.getInstance().getLocale()).format(calendar.getTime());
    }

    /** Whether the moment lies from "from" to "to", both included; a missing bound is open. */
    public static boolean isBetween(Date date, Date from, Date to) {
        if (date == null) {
            return false;
        }
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }

    /**
     * The order's departure time in its departure zone: for the screen ("dd.MM.yyyy HH:mm") or in
     * the server's 14-digit form.
     */
    public static String formatOrderTime(CreatedOrder order, boolean forDisplay) {
        final Calendar departure = order != null ? parseIso8601(order.getSourceTimeIso()) : null;
        return formatDeparture(departure != null ? departure.getTime() : null,
                order != null ? order.getDepartureTimezone() : null, forDisplay);
    }

    public static String formatOrderTime(UpdatedOrder order, boolean forDisplay) {
        return formatDeparture(order != null ? order.getDepartureTimeInDateFormat() : null,
                order != null ? order.getDepartureTimezone() : null, forDisplay);
    }

    public static String formatOrderTime(UncreatedOrder order, boolean forDisplay) {
        return formatDeparture(order != null ? order.getDepartureTimeInDateFormat() : null,
                order != null ? order.getDepartureTimezone() : null, forDisplay);
    }

    /** No time ("now") is written as the current moment. */
    private static String formatDeparture(Date date, TaxophoneTimeZone zone, boolean forDisplay) {
        final Date moment = date != null ? date : new Date();
        if (forDisplay) {
            return formatDate(moment, zone);
        }
        return toTaxophoneTime(moment, zone);
    }

    // endregion

    /** The zone of the offset; the device's zone for none. */
    static TimeZone toJavaZone(TaxophoneTimeZone zone) {
        if (zone == null) {
            return TimeZone.getDefault();
        }
        final int offset = zone.getOffset();
        final String id = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        return TimeZone.getTimeZone(id);
    }
}
