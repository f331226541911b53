package app.converters;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room type converter: dates are stored as epoch milliseconds, a null date as NULL.
 */
public class DateConverter {

    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
