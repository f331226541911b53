/*
 * Time zone made of a name and a UTC offset, filled by Gson from the JSON fields "timezone" and
 * "utc_offset". Ordering, equality and hashing all use the offset alone, so two zones with
 * different names but the same offset are equal and compare as 0. CURRENT holds the device zone as
 * it was when the class loaded.
 */
package com.zenrenix.taxophone.provider.time_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

@Keep
public class TaxophoneTimeZone implements Comparable<TaxophoneTimeZone> {
    public static final TaxophoneTimeZone CURRENT;

    static {
        // Read once during class initialisation, so a later change of the device zone does not
        // reach CURRENT.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // getRawOffset gives milliseconds without daylight saving, and dividing by 1000 and 60
        // gives minutes: a zone at UTC+3 gives 10800000 ms and an offset of 180.
        CURRENT = new TaxophoneTimeZone(tz.getRawOffset() / 1000 / 60);
    }

    @SerializedName("timezone")
    private String name;

    @SerializedName("utc_offset")
    private int offset;

    /**
     * Lets Gson create an instance before it sets the annotated fields.
     */
    private TaxophoneTimeZone() {

    }

    public TaxophoneTimeZone(String name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    public TaxophoneTimeZone(int offset) {
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "TimeZone: " + name + " offset: " + offset;
    }

    @Override
    public int compareTo(TaxophoneTimeZone another) {

        // Consistent with equals because both look only at offset; a null argument fails when
        // getOffset is called on it.
        if (this.offset > another.getOffset())
            return 1;

        if (another.getOffset() > this.offset)
            return -1;

        return 0;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof TaxophoneTimeZone))
            return false;

        TaxophoneTimeZone another = (TaxophoneTimeZone) obj;

        return another.offset == offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }
}
