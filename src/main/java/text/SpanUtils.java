package text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Locale;

import locale.LocaleManager;

/** Text helpers: coloured parts, HTML pages for web views, labels, the clipboard. */
public final class SpanUtils {
    private SpanUtils() {
    }

    /** The text with the characters from start (inclusive) to end (exclusive) in the colour. */
    public static Spannable colorize(CharSequence text, int start, int end, int color) {
        final SpannableString result = new SpannableString(text != null ? text : "");
        final int from = Math.max(0, Math.min(start, result.length()));
        final int to = Math.max(from, Math.min(end, result.length()));
        if (to > from) {
            result.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /** Puts the text on the clipboard. */
    public static void copyToClipboard(Context context, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text != null ? text : ""));
        }
    }

    /** A minutes or seconds count with two digits: 5 -> "05". */
    public static String formatTimePart(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** The text repeated count times; empty for a count of 0 or less. */
    public static String repeat(String text, int count) {
        if (text == null || count <= 0) {
            return "";
        }
        final StringBuilder result = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            result.append(text);
        }
        return result.toString();
    }

    /** The text with the first occurrence of part replaced (literally). */
    public static String replace(String text, String part, String replacement) {
        if (text == null || part == null || part.isEmpty()) {
            return text;
        }
        final int index = text.indexOf(part);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + (replacement != null ? replacement : "") + text.substring(index + part.length());
    }

    /**
     * An HTML fragment (tariff or service description) as a page for a web view, in the colours of
     * the theme in use; a whole page is left as it is.
     */
    public static String prepareText(String html) {
        final String body = html != null ? html : "";
        if (body.trim().toLowerCase(Locale.US).startsWith("<html")) {
            return body;
        }
        final String color = ThemeUtils.isDarkTheme() ? "#FFFFFF" : "#212121";
        return "<html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>body{margin:0;padding:0;background:transparent;color:" + color
                + ";font-family:sans-serif;font-size:14px;}a{color:" + color + ";}</style></head>"
                + "<body>" + body + "</body></html>";
    }

    /** A label as headers are written: trimmed, first letter upper case. */
    public static String applyStyle(String label) {
        if (label == null) {
            return null;
        }
        final String trimmed = label.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        final Locale locale = LocaleManager.getInstance().getLocale();
        return trimmed.substring(0, 1).toUpperCase(locale) + trimmed.substring(1);
    }

    /** The name of a 2GIS route type ("bus", "tram", ...) to show; empty for types the app doesn't show. */
    public static String mapRouteType(String routeType) {
        if (routeType == null) {
            return "";
        }
        final int name;
        switch (routeType) {
            case "bus":
                name = R.string.route_type_bus;
                break;
            case "trolleybus":
                name = R.string.route_type_trolleybus;
                break;
            case "tram":
                name = R.string.route_type_tram;
                break;
            case "shuttle_bus":
                name = R.string.route_type_shuttle_bus;
                break;
            case "metro":
            case "light_metro":
            case "premetro":
                name = R.string.route_type_metro;
                break;
            case "suburban_train":
            case "aeroexpress":
            case "mcd":
            case "mcc":
                name = R.string.route_type_train;
                break;
            default:
                return "";
        }
        return TaxophoneApplication.getContext().getString(name);
    }
}
