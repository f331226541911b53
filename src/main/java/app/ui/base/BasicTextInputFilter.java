/*
 * Input filter that drops from each inserted chunk every character except letters, digits,
 * whitespace and a fixed set of punctuation, brackets, quotes, slashes and math signs. It returns
 * null when the chunk passed intact, so the edit keeps its spans; otherwise it returns the
 * surviving characters as a plain string.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

public class BasicTextInputFilter implements InputFilter {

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
                    || currentChar == '<') {
                stringChunkBuilder.append(currentChar);
            }
        }

        // Example: inserting "a*b" gives "ab", since '*' is not in the list; equal lengths mean
        // nothing was removed.
        return stringChunkBuilder.length() == (end - start) ? null : stringChunkBuilder.toString();

    }
}
