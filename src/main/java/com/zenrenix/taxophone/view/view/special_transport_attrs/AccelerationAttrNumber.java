/*
 * Number-entry row for one acceleration attribute. It inflates a layout with a label, an edit
 * field and minus/plus buttons tinted with accent colors. setAttrName only stores the label text,
 * and onContentReady writes it to the view, so the name must be set before that hook runs. Callers
 * read or watch the value through getEditText.
 */
package com.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

public class AccelerationAttrNumber extends OverscrollDisabledLayout {

    private TextView attrNameText;
    private EditText numberEditText;
    private String attrName;

    public AccelerationAttrNumber(Context context) {
        super(context);
        initViews();
    }

    public AccelerationAttrNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Both constructors end here. Inflating with attachToRoot true makes this layout the parent,
     * so the findViewById lookups below search the inflated children.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_acceleration_attr_number, this, true);

        findViewById(R.id.value_minus).setBackground(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));

        attrNameText = findViewById(R.id.attr_name);
        numberEditText = findViewById(R.id.number_value);
    }

    @Override
    public void onContentReady() {
        attrNameText.setText(attrName);
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public EditText getEditText() {
        return numberEditText;
    }
}
