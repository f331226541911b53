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
 * A requirement row with a free text value: its name (@id/attr_name) above the text field (@id/attr_text).
 */
public class StringRequirementView extends OverscrollDisabledLayout {

    public StringRequirementView(@NonNull Context context) {
        this(context, null);
    }

    public StringRequirementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_string_row, this, true);
    }

    /** The text field keeps the value on one line. */
    @Override
    protected void onContentReady() {
        EditText text = findViewById(R.id.attr_text);
        text.setSingleLine(true);
    }
}
