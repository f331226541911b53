package text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Random;

/**
 * Numbers as the user reads and types them: the current locale's separators and digits, turning
 * such text back into numbers, and fraction digits and rounding.
 */
public final class NumberUtils {
    private static final Random RANDOM = new Random();

    private NumberUtils() {
    }

    private static DecimalFormatSymbols symbols() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault());
    }

    // region separators and digits

    public static String getDecimalSeparator() {
        return String.valueOf(symbols().getDecimalSeparator());
    }

    public static String getGroupingSeparator() {
        return String.valueOf(symbols().getGroupingSeparator());
    }

    /** A number written with '.' shown with the locale's decimal separator, e.g. "2.5" -> "2,5". */
    public static String formatNumberText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace(".", getDecimalSeparator());
    }

    /** The whole part of the number grouped by thousands with the locale's separator: "12345,5" -> "12 345,5". */
    public static String applyGrouping(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        final String decimal = getDecimalSeparator();
        int end = text.indexOf(decimal);
        if (end < 0) {
            end = text.indexOf('.');
        }
        if (end < 0) {
            end = text.length();
        }
        int start = text.startsWith("-") ? 1 : 0;
        final String whole = text.substring(start, end);
        final StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                grouped.append(getGroupingSeparator());
            }
            grouped.append(whole.charAt(i));
        }
        return text.substring(0, start) + grouped + text.substring(end);
    }

    /** Latin digits written with the locale's digits (e.g. Arabic-Indic ones). */
    public static String localizeDigits(String text) {
        if (text == null) {
            return null;
        }
        final char zero = symbols().getZeroDigit();
        if (zero == '0') {
            return text;
        }
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return result.toString();
    }

    /** Digits of any script written as Latin digits 0-9. */
    public static String toLatinDigits(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final int digit = Character.digit(c, 10);
            result.append(Character.isDigit(c) && digit >= 0 ? (char) ('0' + digit) : c);
        }
        return result.toString();
    }

    /** Text the locale way ("1 234,5") as Java parses it ("1234.5"). */
    public static String toParsableNumber(String text) {
        if (text == null) {
            return null;
        }
        return toLatinDigits(text)
                .replace(getGroupingSeparator(), "")
                .replace('\u00a0', ' ')
                .replace(" ", "")
                .replace(getDecimalSeparator(), ".");
    }

    // endregion

    // region parsing

    /** The number in the text (locale or Java form); 0 when there is none. */
    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(toLatinDigits(text).trim());
        } catch (NullPointerException | NumberFormatException javaForm) {
            // not in Java form; read it the locale way below
        }
        try {
            return Double.parseDouble(toParsableNumber(text).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0.0;
        }
    }

    /** The whole number in the text; 0 when there is none. */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(toParsableNumber(text).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0L;
        }
    }

    /** The whole number in the text; -1 when the text is not one. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(toLatinDigits(text).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the text is a whole number of digits only (like an entrance or a flat number). */
    public static boolean isNumber(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The number written with the given separators at the text's start; what follows it (the currency the merchant key writes after an amount) is left. */
    public static Number parseNumber(String text, char decimalSeparator, char groupingSeparator) throws ParseException {
        final DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
        custom.setDecimalSeparator(decimalSeparator);
        custom.setGroupingSeparator(groupingSeparator);
        final DecimalFormat format = new DecimalFormat("#,##0.###", custom);
        final String latin = toLatinDigits(text).trim();
        final ParsePosition position = new ParsePosition(0);
        final Number number = format.parse(latin, position);
        if (number == null) {
            throw new ParseException("not a number: " + text, position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex());
        }
        return number;
    }

    // endregion

    // region fractions and rounding

    /** How many digits the value has after the point, as written shortest (2.50f -> 1). */
    public static int getFractionDigits(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0;
        }
        return Math.max(new BigDecimal(Float.toString(value)).stripTrailingZeros().scale(), 0);
    }

    public static int getFractionDigits(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        return Math.max(BigDecimal.valueOf(value).stripTrailingZeros().scale(), 0);
    }

    /** Compares the value's fraction with zero: 0 for a whole number, 1 when it has a fraction. */
    public static int compareFractionToZero(float value) {
        return getFractionDigits(value) == 0 ? 0 : 1;
    }

    /** The value rounded half up to the given number of digits after the point. */
    public static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(Math.max(digits, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The text with at most maxFractionDigits digits after the format's decimal separator (the
     * rest is cut off); text without a separator is left as it is.
     */
    public static String limitFractionDigits(DecimalFormat format, String text, int maxFractionDigits) {
        if (text == null) {
            return null;
        }
        final char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
        final int index = text.indexOf(separator);
        if (index < 0 || text.length() - index - 1 <= maxFractionDigits) {
            return text;
        }
        return maxFractionDigits > 0 ? text.substring(0, index + 1 + maxFractionDigits) : text.substring(0, index);
    }

    /** A random whole number from min to max, both included. */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
    }

    // endregion
}
