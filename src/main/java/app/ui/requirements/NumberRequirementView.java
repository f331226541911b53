package app.ui.requirements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * A requirement row with a number: its name (@id/attr_name), the value field (@id/number_value) and the minus and plus buttons (@id/value_minus, @id/value_plus).
 */
public class NumberRequirementView extends OverscrollDisabledLayout {

    public NumberRequirementView(@NonNull Context context) {
        this(context, null);
    }

    public NumberRequirementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_number_row, this, true);
    }

    /** The value field keeps the number on one line and the buttons take clicks. */
    @Override
    protected void onContentReady() {
        EditText numberValue = findViewById(R.id.number_value);
        numberValue.setSingleLine(true);
        findViewById(R.id.value_minus).setClickable(true);
        findViewById(R.id.value_plus).setClickable(true);
    }
}
