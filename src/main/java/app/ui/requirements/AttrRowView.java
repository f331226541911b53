package app.ui.requirements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * A requirement row whose value is picked from a list or a calendar: its name (@id/attr_name), the value (@id/attr_value) and an arrow (@id/layout_attr_arrow); the whole row (@id/root) opens the picker.
 */
public class AttrRowView extends OverscrollDisabledLayout {

    public AttrRowView(@NonNull Context context) {
        this(context, null);
    }

    public AttrRowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_attr_row, this, true);
    }

    /** The arrow is shown only when the row opens something (it or its content takes clicks). */
    @Override
    protected void onContentReady() {
        boolean opens = hasOnClickListeners() || findViewById(R.id.root).hasOnClickListeners();
        findViewById(R.id.layout_attr_arrow).setVisibility(opens ? VISIBLE : GONE);
    }
}
