package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the main menu's drag handle together with the views the drag resizes and fades.
 */
public class DragTouchEvent {

    public MotionEvent motionEvent;
    /** Header above the tabs. */
    public View headerView;
    /** Tabs of the menu. */
    public View tabsView;
    /** The crew type list under the tabs. */
    public View crewTypesView;
    /** Footer with the order button. */
    public View footerView;
    /** Whether the drag started right after the tab was switched. */
    public boolean isNewTab;
    /** The menu's additional view is faded in with the header while dragging. */
    public boolean showAdditionalView;
    /** The tabs view's additional group is faded in with the header while dragging. */
    public boolean showAdditionalGroup;
}
