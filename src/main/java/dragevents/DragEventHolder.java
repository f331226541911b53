package dragevents;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch event of a bottom sheet drag with the views the drag works on. Holders are reused
 * (see DragEventHolderPool); every field is set for each event.
 */
public class DragEventHolder {

    /** The touch event. */
    public MotionEvent event;
    /** The whole screen area the sheet moves in. */
    public View container;
    /** The part the finger drags by (its top is where the sheet is). */
    public View handle;
    /** The view above the sheet. */
    public View header;
    /** The sheet's content, whose height changes with the drag. */
    public View content;
    /** The view below the sheet. */
    public View footer;
    /** The shade behind the sheet, darker the higher the sheet is; may be null. */
    public View scrim;
}
