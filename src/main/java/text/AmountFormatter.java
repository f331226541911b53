package text;

import java.text.DecimalFormat;

/**
 * Writes an amount with a DecimalFormat (its separators and grouping) while keeping what the
 * user typed after the decimal separator: "12.5" with 2 fraction digits stays "12.5" (not
 * "12.50"), "12." keeps its separator so the fraction can still be typed, and digits beyond the
 * allowed number are cut off.
 */
public class AmountFormatter {
    private final DecimalFormat format;
    private final int fractionDigits;

    public AmountFormatter(DecimalFormat format, int fractionDigits) {
        this.format = format;
        this.fractionDigits = Math.max(fractionDigits, 0);
    }

    /**
     * The value as the format writes it; when the text has a decimal separator ('.' or the
     * format's), the whole part is written by the format and the typed fraction follows.
     */
    public String format(String text, double value) {
        final char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
        int index = text != null ? text.indexOf(separator) : -1;
        if (index < 0 && text != null) {
            index = text.indexOf('.');
        }
        if (index < 0 || fractionDigits == 0) {
            final int maxFraction = format.getMaximumFractionDigits();
            format.setMaximumFractionDigits(fractionDigits);
            try {
                return format.format(value);
            } finally {
                format.setMaximumFractionDigits(maxFraction);
            }
        }
        final StringBuilder fraction = new StringBuilder();
        for (int i = index + 1; i < text.length() && fraction.length() < fractionDigits; i++) {
            final char c = text.charAt(i);
            if (Character.isDigit(c)) {
                fraction.append(c);
            }
        }
        final long whole = (long) Math.abs(value);
        final int minFraction = format.getMinimumFractionDigits();
        final int maxFraction = format.getMaximumFractionDigits();
        final boolean separatorShown = format.isDecimalSeparatorAlwaysShown();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        format.setDecimalSeparatorAlwaysShown(false);
        try {
            final String sign = value < 0 || text.trim().startsWith("-") ? "-" : "";
            return sign + format.format(whole) + separator + fraction;
        } finally {
            format.setMinimumFractionDigits(minFraction);
            format.setMaximumFractionDigits(maxFraction);
            format.setDecimalSeparatorAlwaysShown(separatorShown);
        }
    }
}
