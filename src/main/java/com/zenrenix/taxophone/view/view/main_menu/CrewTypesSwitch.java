/*
 * Keeps one selected transport kind and three show flags, and draws them onto a horizontal row of
 * three buttons. The setters only store values and redraw nothing; refresh applies the flags to
 * the buttons' visibility and the selection to their selected state, so a caller sets the flags
 * first and then calls refresh. A tap and selectRouteTab each go through the same steps (set,
 * refresh, notify), while resetSelection only sets and refreshes.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * Switch over the main screen's kinds of transport: ordinary taxi, route buses and special
 * transport. Only the kinds the screen shows get a button; a tap selects that kind and tells
 * the listener.
 */
public class CrewTypesSwitch extends LinearLayout {

    public enum SwitchMode {
        AUTO,
        BUS,
        SPECIAL
    }

    public interface CrewTypesSwitchListener {
        void onCrewTypeSelected(SwitchMode option);
    }

    private final TextView usualButton;
    private final TextView busButton;
    private final TextView specialButton;
    /**
     * Starts as AUTO, and setSelection turns null into AUTO, so this field is never null.
     */
    private SwitchMode selection = SwitchMode.AUTO;
    /**
     * Only the ordinary taxi button is shown at first; bus and special stay hidden until their
     * setters are called and refresh runs.
     */
    private boolean showUsual = true;
    private boolean showBus;
    private boolean showSpec;
    private CrewTypesSwitchListener listener;

    public CrewTypesSwitch(Context context) {
        this(context, null);
    }

    public CrewTypesSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        usualButton = addButton(context, R.string.crew_types_switch_usual, SwitchMode.AUTO);
        busButton = addButton(context, R.string.crew_types_switch_bus, SwitchMode.BUS);
        specialButton = addButton(context, R.string.crew_types_switch_special, SwitchMode.SPECIAL);
        // The first refresh gives the starting look: only the ordinary button visible, and it is
        // the selected one.
        refresh();
    }

    private TextView addButton(Context context, int textRes, SwitchMode mode) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.crew_types_switch_item);
        int padding = getResources().getDimensionPixelSize(R.dimen.crew_types_switch_padding);
        button.setPadding(padding, padding, padding, padding);
        // The tap redraws before it notifies, so the listener already sees the new button marked
        // selected.
        button.setOnClickListener(v -> {
            setSelection(mode);
            refresh();
            if (listener != null) {
                listener.onCrewTypeSelected(mode);
            }
        });
        // Zero width with weight 1 makes the shown buttons share the row equally, two shown
        // buttons getting half each; a GONE button takes no space.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public void setListener(CrewTypesSwitchListener listener) {
        this.listener = listener;
    }

    public void setSelection(SwitchMode selection) {
        this.selection = selection == null ? SwitchMode.AUTO : selection;
    }

    /**
     * Like the other show setters, this changes nothing on screen until refresh is called.
     */
    public void setShowUsual(boolean show) {
        showUsual = show;
    }

    public void setShowBus(boolean show) {
        showBus = show;
    }

    public void setShowSpec(boolean show) {
        showSpec = show;
    }

    /** Selects the route buses' tab and tells the listener, as a tap on it would. */
    public void selectRouteTab() {
        setSelection(SwitchMode.BUS);
        refresh();
        // Notifies the listener just as a tap on the bus button would, even when BUS was already
        // selected.
        if (listener != null) {
            listener.onCrewTypeSelected(SwitchMode.BUS);
        }
    }

    /** Back to the ordinary taxi. */
    public void resetSelection() {
        // Unlike a tap, going back to AUTO here does not tell the listener.
        setSelection(SwitchMode.AUTO);
        refresh();
    }

    /** Shows the buttons of the kinds set to show and marks the selected one. */
    public void refresh() {
        usualButton.setVisibility(showUsual ? View.VISIBLE : View.GONE);
        busButton.setVisibility(showBus ? View.VISIBLE : View.GONE);
        specialButton.setVisibility(showSpec ? View.VISIBLE : View.GONE);
        // Selection and visibility are set independently, so a selected kind whose button is
        // hidden stays marked selected but is not seen.
        usualButton.setSelected(selection == SwitchMode.AUTO);
        busButton.setSelected(selection == SwitchMode.BUS);
        specialButton.setSelected(selection == SwitchMode.SPECIAL);
    }
}
