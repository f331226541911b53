package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.MaskImpl;

/**
 * Stand-in for decoro's FormatWatcher: a TextWatcher that keeps a TextView's text formatted by a
 * mask while the user types.
 */
public abstract class FormatWatcher implements TextWatcher {
    private TextView textView;
    private boolean selfEdit;

    /** The mask in its starting (empty) state; each change formats the text through a fresh one. */
    protected abstract MaskImpl createMask();

    public void installOn(TextView textView) {
        if (textView == null) {
            throw new IllegalArgumentException("text view is null");
        }
        removeFromTextView();
        this.textView = textView;
        textView.addTextChangedListener(this);
        CharSequence current = textView.getText();
        if (current != null && current.length() > 0) {
            apply(textView.getEditableText(), current);
        }
    }

    public void removeFromTextView() {
        if (textView != null) {
            textView.removeTextChangedListener(this);
            textView = null;
        }
    }

    /**
     * Both callbacks are empty in this stub, unlike decoro's FormatWatcher, which uses them to
     * record what the edit changed; afterTextChanged here instead runs the whole text through a
     * freshly cleared mask.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!selfEdit) {
            apply(s, s);
        }
    }

    private void apply(Editable editable, CharSequence text) {
        MaskImpl mask = createMask();
        mask.insertFront(text);
        String formatted = mask.toString();
        if (formatted.contentEquals(text)) {
            return;
        }
        selfEdit = true;
        try {
            if (editable != null) {
                editable.replace(0, editable.length(), formatted);
            } else if (textView != null) {
                textView.setText(formatted);
            }
        } finally {
            selfEdit = false;
        }
    }
}
