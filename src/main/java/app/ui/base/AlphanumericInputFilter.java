/*
 * Android input filter that keeps only Unicode letters, digits and whitespace from each inserted
 * chunk. It returns null when nothing was dropped, so the edit goes through unchanged with its
 * spans.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphanumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder stringChunkBuilder = new StringBuilder();
        char currentChar;

        for (int i = start; i < end; i++) {
            currentChar = source.charAt(i);

            if (Character.isLetterOrDigit(currentChar)
                    || Character.isWhitespace(currentChar)) {
                stringChunkBuilder.append(currentChar);
            }
        }

        // Example: pasting "ab-1" yields "ab1", and the length check is what tells a fully kept
        // chunk apart.
        return stringChunkBuilder.length() == (end - start) ? null : stringChunkBuilder.toString();

    }
}
