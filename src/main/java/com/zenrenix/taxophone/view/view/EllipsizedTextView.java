package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that keeps its text within maxLines and ends the last shown line with an ellipsis.
 * The full text stays available through getFullText; what is shown is cut after each layout
 * whenever the text runs past maxLines.
 */
public class EllipsizedTextView extends AppCompatTextView {
    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText;
    private boolean settingShownText;

    public EllipsizedTextView(Context context) {
        super(context);
    }

    public EllipsizedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!settingShownText) {
            fullText = text;
        }
        super.setText(text, type);
    }

    public CharSequence getFullText() {
        return fullText;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ellipsizeIfNeeded();
    }

    private void ellipsizeIfNeeded() {
        Layout layout = getLayout();
        int maxLines = getMaxLines();
        if (layout == null || fullText == null || maxLines <= 0 || layout.getLineCount() <= maxLines) {
            return;
        }
        int lastLine = maxLines - 1;
        int lineStart = layout.getLineStart(lastLine);
        int lineEnd = layout.getLineEnd(lastLine);
        float width = layout.getWidth();
        CharSequence lastLineText = fullText.subSequence(lineStart, Math.min(lineEnd, fullText.length()));
        // The last shown line is shortened until it and the ellipsis fit in the view's width.
        CharSequence cut = TextUtils.ellipsize(trimEnd(lastLineText.toString()) + ELLIPSIS, getPaint(), width, TextUtils.TruncateAt.END);
        String shown = fullText.subSequence(0, lineStart).toString() + cut;
        if (!shown.endsWith(ELLIPSIS)) {
            shown = shown + ELLIPSIS;
        }
        if (!TextUtils.equals(shown, getText())) {
            settingShownText = true;
            setText(shown);
            settingShownText = false;
        }
    }

    private static String trimEnd(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }
}
