/*
 * Input filter that accepts an inserted chunk only if all of it consists of digits, whitespace and
 * the listed separator symbols. Otherwise it rejects the whole chunk, not just the bad characters.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsAndSeparatorsFilter implements InputFilter {

    private String allowedSymbols = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        Pattern psrPattern = Pattern.compile("[\\d\\s" + allowedSymbols + "]+");

        String sourceText = source.toString();
        Matcher psrMatcher = psrPattern.matcher(sourceText);

        return psrMatcher.matches() ? null : "";
    }
}
