package app.ui.requirements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * A requirement row with a yes/no value: its name (@id/attr_name) and a check mark (@id/image_view); the whole row (@id/root) toggles it.
 */
public class BoolRequirementView extends OverscrollDisabledLayout {

    public BoolRequirementView(@NonNull Context context) {
        this(context, null);
    }

    public BoolRequirementView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_bool_row, this, true);
    }

    /** A row not bound to a value yet shows an empty check box. */
    @Override
    protected void onContentReady() {
        ImageView check = findViewById(R.id.image_view);
        if (check.getDrawable() == null) {
            check.setImageResource(R.drawable.ic_checkbox_unchecked);
        }
    }
}
