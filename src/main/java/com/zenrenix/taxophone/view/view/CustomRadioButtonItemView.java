package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Row with a title and a radio icon that reports clicks to an ItemClickListener. A click does not
 * change the checked state itself. The caller updates it with setChecked and then calls
 * onContentReady, which renders full opacity with the active icon or 30% opacity with the inactive
 * icon.
 */
public class CustomRadioButtonItemView extends OverscrollDisabledLayout {

    private TextView titleView;
    private ImageView iconView;

    private ItemClickListener listener;

    private boolean checked;

    /**
     * The title views exist only after the constructor inflates the layout, so setTitle works only
     * on a built instance.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);

        titleView = root.findViewById(R.id.custom_radio_button_title);
        iconView = root.findViewById(R.id.custom_radio_button_icon);

        setClickHandler();
    }

    /**
     * The listener must update the checked state itself, since clicks never toggle it here.
     */
    private void onItemClick(View view) {
        if (listener != null) {
            listener.onSelected();
        }
    }

    private void setClickHandler() {
        setOnClickListener(this::onItemClick);
    }

    @Override
    public void onContentReady() {
        // Fading the whole row, not just the icon, also dims the title of an unchecked item.
        if (checked) {
            setAlpha(1f);
            iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active));
        } else {
            setAlpha(0.3f);
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Stores the state only; onContentReady must run to refresh the icon and opacity.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onSelected();
    }
}
