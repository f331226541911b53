/*
 * A radio group of three modes that reports the user's pick to its listener. setSelectedMode only
 * records a mode; onContentReady then checks the matching button, with binding set so that this
 * check is not reported. Any checked id other than the dark or day button counts as SYSTEM.
 */
package com.zenrenix.taxophone.ui.settings.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

/**
 * The light/dark mode picker of the settings screen: one choice a mode, the selected one checked;
 * picking another tells the listener.
 */
public class LightModeSelectView extends LinearLayout {

    /** Told the mode the user picked. */
    public interface ModeSelectListener {
        void onModeSelected(DarkMode mode);
    }

    private final RadioGroup group;
    /**
     * SYSTEM until told otherwise; a null mode also falls back to it.
     */
    private DarkMode selectedMode = DarkMode.SYSTEM;
    private ModeSelectListener listener;
    private boolean binding;

    public LightModeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.layout_light_mode_select, this);
        group = findViewById(R.id.light_mode_group);
        group.setOnCheckedChangeListener((g, checkedId) -> onChecked(checkedId));
    }

    private void onChecked(int checkedId) {
        if (binding) {
            return;
        }
        DarkMode mode = checkedId == R.id.light_mode_dark ? DarkMode.DARK
                : checkedId == R.id.light_mode_day ? DarkMode.WHITE
                : DarkMode.SYSTEM;
        selectedMode = mode;
        if (listener != null) {
            listener.onModeSelected(mode);
        }
    }

    /**
     * Nothing is checked here, so onContentReady must follow for the group to show the mode.
     */
    public void setSelectedMode(DarkMode mode) {
        selectedMode = mode != null ? mode : DarkMode.SYSTEM;
    }

    public void setListener(ModeSelectListener listener) {
        this.listener = listener;
    }

    /** Checks the selected mode's choice without telling the listener. */
    public void onContentReady() {
        int id;
        switch (selectedMode) {
            case DARK:
                id = R.id.light_mode_dark;
                break;
            case WHITE:
                id = R.id.light_mode_day;
                break;
            default:
                id = R.id.light_mode_system;
                break;
        }
        // setChecked fires the group's listener at once, before binding is cleared, so onChecked
        // returns early instead of reporting the restored mode as a new pick.
        binding = true;
        ((RadioButton) findViewById(id)).setChecked(true);
        binding = false;
    }
}
