/*
 * Input filter that keeps from each inserted chunk letters, digits, whitespace and a wide set of
 * symbols. These are the basic text filter's punctuation, brackets, quotes, slashes and math
 * signs, plus *, %, #, @, square brackets, &, $, two currency signs, a typographic apostrophe, ~
 * and _. Other characters are removed one by one, and the rest keep their order.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedTextInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder stringChunkBuilder = new StringBuilder();
        char currentChar;

        for (int i = start; i < end; i++) {
            currentChar = source.charAt(i);

            if (Character.isLetterOrDigit(currentChar)
                    || Character.isWhitespace(currentChar)
                    || currentChar == '-'
                    || currentChar == '.'
                    || currentChar == ';'
                    || currentChar == ':'
                    || currentChar == ','

                    || currentChar == '?'
                    || currentChar == '!'
                    || currentChar == '№'

                    || currentChar == '('
                    || currentChar == ')'
                    || currentChar == '+'
                    || currentChar == '/'
                    || currentChar == '\\'
                    || currentChar == '\''
                    || currentChar == '"'

                    || currentChar == '='
                    || currentChar == '>'
                    || currentChar == '<'

                    || currentChar == '*'
                    || currentChar == '%'
                    || currentChar == '#'
                    || currentChar == '@'
                    || currentChar == '['
                    || currentChar == ']'
                    || currentChar == '&'
                    || currentChar == '$'

                    || currentChar == '\u20BD' // ₽
                    || currentChar == '\u20AC' // €

                    || currentChar == '\u2019' // ’

                    || currentChar == '~'
                    || currentChar == '_') {
                stringChunkBuilder.append(currentChar);
            }
        }

        // Null means every character passed, so the edit goes through with its spans. Otherwise
        // the kept characters replace the chunk as a plain string; for example, "a^b" becomes
        // "ab".
        return stringChunkBuilder.length() == (end - start) ? null : stringChunkBuilder.toString();

    }
}
