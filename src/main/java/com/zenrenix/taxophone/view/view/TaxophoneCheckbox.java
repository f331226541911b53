/*
 * Shows a row with a title, an optional description and a SwitchCompat, inflated from a layout
 * into this view. Tapping anywhere on the row toggles the switch while it is enabled, and switch
 * changes reach a CheckedChangeListener. Setting the description also rewires constraints: empty
 * text hides the description and ties the switch bottom to the root, non-empty text shows it and
 * frees the switch bottom.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

public class TaxophoneCheckbox extends OverscrollDisabledLayout {
    private ConstraintLayout rootView;
    private SwitchCompat switchView;
    private TextView titleView, descView;

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * Attributes are read before inflation; smallHeight only resizes this view itself.
     */
    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_taxophone_checkbox, this, true);

        rootView = view.findViewById(R.id.root_view);
        switchView = view.findViewById(R.id.taxophone_checkbox_switch);
        titleView = view.findViewById(R.id.taxophone_checkbox_title);
        descView = view.findViewById(R.id.taxophone_checkbox_desc);

        // A row click goes to the switch, so the row and the switch toggle the same state.
        setOnClickListener(this::onRootClick);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.
                obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);

        // Zero, the default when the attribute is absent, leaves the height untouched.
        int smallHeight = (int) typedArray.getDimension(R.styleable.TaxophoneCheckbox_smallHeight, 0);

        typedArray.recycle();

        if (smallHeight > 0) AnimationUtils.setHeight(this, smallHeight);
    }

    private void onRootClick(View v) {
        // performClick toggles the switch and fires its change listener; a disabled switch ignores
        // row clicks.
        if (switchView.isEnabled()) switchView.performClick();
    }

    private static void notifyCheckedChange(CheckedChangeListener listener,
                                            CompoundButton compoundButton, boolean isChecked) {
        // A null listener is ignored.
        if (listener != null) listener.onCheckedChanged(isChecked);
    }

    private void hideDesc() {
        descView.setVisibility(View.GONE);
    }

    private void showDesc() {
        descView.setVisibility(View.VISIBLE);
    }

    /**
     * Constraints apply synchronously, while the visibility change is posted and runs after the
     * current message.
     */
    private void updateDescLayout(boolean noDesc) {
        ConstraintSet cs = new ConstraintSet();
        cs.clone(rootView);

        if (noDesc) {
            // hide descView
            // attach the bottom of switchView to the bottom of rootView
            descView.post(() -> hideDesc());
            cs.connect(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM,
                    R.id.root_view, ConstraintSet.BOTTOM
            );
        } else {
            // show descView
            // remove the bottom constraint of switchView
            descView.post(() -> showDesc());
            cs.clear(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM);
        }

        cs.applyTo(rootView);
        requestLayout();
    }

    @Override
    protected void onContentReady() {

    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setDescText(String text) {
        descView.setText(text);
        // Null or empty text hides the description.
        updateDescLayout(text == null || text.isEmpty());
    }

    public void setDescText(int resId) {
        descView.setText(resId);
        // The resource is resolved only to test whether it is empty.
        updateDescLayout(getContext().getResources().getString(resId).isEmpty());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the switch is disabled; onRootClick checks it, so row clicks stop too.
        switchView.setEnabled(enabled);
    }

    public void setSwitchListener(CheckedChangeListener listener) {
        // Replaces any earlier listener; CompoundButton also fires it when setChecked changes the
        // state.
        switchView.setOnCheckedChangeListener((compoundButton, isChecked) ->
                notifyCheckedChange(listener, compoundButton, isChecked));
    }

    public void setTitleStyleBold(boolean titleStyleBold) {
        titleView.setTypeface(null, titleStyleBold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }
}
