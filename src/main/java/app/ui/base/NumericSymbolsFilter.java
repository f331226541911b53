/*
 * Input filter that accepts an inserted chunk only if it consists entirely of digits and the
 * characters in allowedSymbols. Otherwise it rejects the whole chunk.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumericSymbolsFilter implements InputFilter {

    private String allowedSymbols = "-\\s.,";

    public void setAllowedSymbols(String allowedSymbols) {
        // The symbols are placed into a regex character class as they are, so class metacharacters
        // must be escaped. Null leaves digits only, and a new value applies from the next
        // keystroke.
        this.allowedSymbols = allowedSymbols == null ? "" : allowedSymbols;
    }

    @Override
    public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {

        Pattern psrPattern = Pattern.compile("[\\d" + allowedSymbols + "]+");

        String sourceText = charSequence.toString();
        Matcher psrMatcher = psrPattern.matcher(sourceText);

        return psrMatcher.matches() ? null : "";
    }

}
