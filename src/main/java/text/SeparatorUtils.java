package text;

import java.text.DecimalFormatSymbols;

/**
 * Separators of formatted numbers.
 */
public final class SeparatorUtils {

    private SeparatorUtils() {
    }

    /**
     * Sets the decimal and grouping separators of {@code symbols} to the first character of each
     * string given; a null or empty string leaves that separator as it is. Returns the same
     * symbols.
     */
    public static DecimalFormatSymbols applySeparators(DecimalFormatSymbols symbols, String decimalSeparator,
                                                       String groupingSeparator) {
        if (decimalSeparator != null && !decimalSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
            symbols.setMonetaryDecimalSeparator(decimalSeparator.charAt(0));
        }
        if (groupingSeparator != null && !groupingSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        }
        return symbols;
    }
}
