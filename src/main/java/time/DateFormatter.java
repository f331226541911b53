package time;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import api.PaymentApiClient;
import city.CityRepository;
import io.reactivex.rxjava3.core.Single;
import locale.LocaleManager;
import retrofit2.Response;

/**
 * Times in the taxi company's time zone (the current city's, loaded from the server; the
 * device's until then): moving moments between the device's clock and the company's, and writing
 * them.
 */
public final class DateFormatter {

    /** A date could not be written with the pattern asked for. */
    public static class FormatException extends RuntimeException {
        public FormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final DateFormatter INSTANCE = new DateFormatter();

    private volatile TaxophoneTimeZone timeZone;

    private DateFormatter() {
    }

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    // region company time zone

    /** The company's time zone; the device's until one was loaded. */
    public TaxophoneTimeZone getTimeZone() {
        final TaxophoneTimeZone zone = timeZone;
        return zone != null ? zone : TaxophoneTimeZone.CURRENT;
    }

    /** Loads the current city's time zone from the server and uses it from then on. */
    public Single<TaxophoneTimeZone> loadTimeZone() {
        return Single.fromCallable(() -> {
            final Response<JsonObject> response = PaymentApiClient.getApi()
                    .getTimeZone(CityRepository.getInstance().getCityCode());
            final JsonObject body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("time zone: HTTP " + response.code());
            }
            final int code = body.has("code") ? body.get("code").getAsInt() : -1;
            if (code != 0 || !body.has("data") || !body.get("data").isJsonObject()) {
                throw new IOException("time zone: " + code + " " + body.get("descr"));
            }
            final JsonObject data = body.getAsJsonObject("data");
            final TaxophoneTimeZone zone = new TaxophoneTimeZone(
                    data.has("timezone") && !data.get("timezone").isJsonNull() ? data.get("timezone").getAsString() : null,
                    data.get("utc_offset").getAsInt());
            timeZone = zone;
            return zone;
        });
    }

    /** How far the company's clock is ahead of the device's, in seconds. */
    public long getTimeOffset() {
        final long deviceOffsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L;
        return (getTimeZone().getOffset() - deviceOffsetMinutes) * 60L;
    }

    /** A " (UTC+3)"-like note of the company's zone when its clock differs from the device's; else empty. */
    public String getTimeSuffix() {
        if (getTimeOffset() == 0L) {
            return "";
        }
        final int offset = getTimeZone().getOffset();
        final int hours = Math.abs(offset) / 60;
        final int minutes = Math.abs(offset) % 60;
        return " (UTC" + (offset < 0 ? "-" : "+") + hours + (minutes != 0 ? String.format(":%02d", minutes) : "") + ")";
    }

    // endregion

    // region moving moments

    /** The moment as the company's clock shows it, read on the device's clock. */
    public Date toServerTime(Date date) {
        return new Date(date.getTime() + getTimeOffset() * 1000L);
    }

    /** The company's clock reading now. */
    public Date getServerTime() {
        return toServerTime(new Date());
    }

    /** The reverse of toServerTime: a company clock reading back on the device's clock. */
    public Date toLocalTime(Date date) {
        return new Date(date.getTime() - getTimeOffset() * 1000L);
    }

    /** Now, on the company's clock (serverTime) or the device's. */
    public Date getNow(boolean serverTime) {
        return serverTime ? getServerTime() : new Date();
    }

    public Calendar toCalendar(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** The moment as the zone's clock shows it, read on the device's clock. */
    public Calendar toTimeZone(Date date, TaxophoneTimeZone zone) {
        final Calendar calendar = Calendar.getInstance();
        if (date == null) {
            return calendar;
        }
        long shift = 0L;
        if (zone != null) {
            final long deviceOffsetMinutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000L;
            shift = (zone.getOffset() - deviceOffsetMinutes) * 60000L;
        }
        calendar.setTimeInMillis(date.getTime() + shift);
        return calendar;
    }

    // endregion

    /** The date written with the pattern, in the app's language. */
    public String format(Date date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, LocaleManager.getInstance().getLocale()).format(date);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new FormatException("can't write " + date + " as " + pattern, e);
        }
    }
}
