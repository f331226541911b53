package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for button captions: the text is kept to the view's line count and ends with an
 * ellipsis when it does not fit.
 */
public class ConstrainedTextView extends AppCompatTextView {

    public ConstrainedTextView(Context context) {
        super(context);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the text within the view's lines (one line when no limit is set), ellipsized at the end.
     */
    public void setLimitedText(CharSequence text) {
        int lines = getMaxLines();
        if (lines <= 0 || lines == Integer.MAX_VALUE) {
            setMaxLines(1);
        }
        setEllipsize(TextUtils.TruncateAt.END);
        setText(text);
    }
}
