package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * The wide button at the bottom of a screen ("Order", "Apply", ...): a text, optionally with a
 * price (and the price before a discount, struck through), a progress state in which it shows a
 * spinner and takes no clicks, an error look and a disabled look.
 */
public class FooterButtonView extends FrameLayout {

    /** How the text and the price share the button. */
    public enum LineMode {
        /** Only the text. */
        SINGLE,
        /** The price on the first line, the text under it. */
        DOUBLE_LINE,
        /** The text and the price side by side on one line. */
        DOUBLE_WORD,
        /** A longer text broken into two short lines, in a smaller font. */
        SHORT_DOUBLE_LINE
    }

    private final LinearLayout textContainer;
    private final TextView textView;
    private final TextView priceView;
    private final TextView oldPriceView;
    private final ProgressBar progressBar;

    @Nullable
    private OnClickListener clickListener;
    private boolean inProgress;
    private boolean errorState;
    private boolean buttonDisabled;
    private boolean discountVisible = true;

    public FooterButtonView(Context context) {
        this(context, null);
    }

    public FooterButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()));

        textContainer = new LinearLayout(context);
        textContainer.setGravity(Gravity.CENTER);
        priceView = createText(context, 18);
        textView = createText(context, 16);
        oldPriceView = createText(context, 14);
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        oldPriceView.setTextColor(ContextCompat.getColor(context, R.color.footer_button_old_price));
        textContainer.addView(priceView);
        textContainer.addView(textView);
        textContainer.addView(oldPriceView);
        addView(textContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        int progressSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        addView(progressBar, new LayoutParams(progressSize, progressSize, Gravity.CENTER));

        super.setOnClickListener(v -> {
            if (clickListener != null && !inProgress && !buttonDisabled) {
                clickListener.onClick(v);
            }
        });
        applyLineMode(LineMode.SINGLE);
        updateLook();
    }

    private static TextView createText(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(ContextCompat.getColor(context, R.color.footer_button_text));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(params);
        return view;
    }

    /** What a click on the button does; clicks are ignored while it is in progress or disabled. */
    public void setClickListener(@Nullable OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setText(@StringRes int text) {
        setText(getContext().getString(text));
    }

    /** Only the text, no price. */
    public void setText(@Nullable String text) {
        priceView.setText(null);
        textView.setText(text);
        applyLineMode(LineMode.SINGLE);
    }

    /** Only the text (no price), laid out as the mode says (e.g. two short lines). */
    public void setTextWithMode(@StringRes int text, LineMode mode) {
        priceView.setText(null);
        textView.setText(text);
        applyLineMode(mode);
    }

    /** The price (may be null: text only) and the text, laid out as the mode says. */
    public void setPriceText(@Nullable String price, @StringRes int text, LineMode mode) {
        setPriceText(price, getContext().getString(text), mode);
    }

    /** The price (may be null: text only) and the text, laid out as the mode says. */
    public void setPriceText(@Nullable String price, @Nullable CharSequence text, LineMode mode) {
        priceView.setText(price);
        textView.setText(text);
        applyLineMode(TextUtils.isEmpty(price) && mode != LineMode.SHORT_DOUBLE_LINE ? LineMode.SINGLE : mode);
    }

    /** The price before the discount, shown struck through; null hides it. */
    public void setWithoutDiscountPrice(@Nullable String price) {
        oldPriceView.setText(price);
        updateOldPriceVisibility();
    }

    /** Whether the price before the discount may be shown at all. */
    public void setDiscountVisible(boolean visible) {
        this.discountVisible = visible;
        updateOldPriceVisibility();
    }

    /** Shows a spinner instead of the texts; the button takes no clicks meanwhile. */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        textContainer.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    /** Gives the button its error look (the order cannot be made as it is). */
    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
        updateLook();
    }

    /** Gives the button its disabled look; a disabled button takes no clicks. */
    public void setButtonDisabled(boolean disabled) {
        this.buttonDisabled = disabled;
        updateLook();
    }

    private void updateOldPriceVisibility() {
        oldPriceView.setVisibility(discountVisible && !TextUtils.isEmpty(oldPriceView.getText()) ? VISIBLE : GONE);
    }

    private void updateLook() {
        int color = buttonDisabled ? R.color.footer_button_background_disabled
                : errorState ? R.color.footer_button_background_error
                : R.color.footer_button_background;
        setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    private void applyLineMode(LineMode mode) {
        priceView.setVisibility(TextUtils.isEmpty(priceView.getText()) ? GONE : VISIBLE);
        switch (mode) {
            case DOUBLE_LINE:
                textContainer.setOrientation(LinearLayout.VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setMaxLines(1);
                break;
            case SHORT_DOUBLE_LINE:
                textContainer.setOrientation(LinearLayout.VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setMaxLines(2);
                break;
            case DOUBLE_WORD:
                textContainer.setOrientation(LinearLayout.HORIZONTAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setMaxLines(1);
                break;
            case SINGLE:
            default:
                textContainer.setOrientation(LinearLayout.HORIZONTAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setMaxLines(2);
                break;
        }
        // In the side-by-side modes the text comes first, the price after it.
        textContainer.removeView(textView);
        textContainer.addView(textView, mode == LineMode.DOUBLE_WORD || mode == LineMode.SINGLE ? 0 : 1);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.6f);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        setClickListener(listener);
    }
}
