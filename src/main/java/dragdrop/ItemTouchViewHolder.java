package dragdrop;

/**
 * A row of a list whose rows can be dragged: it shows when it is picked up and when it is let go.
 */
public interface ItemTouchViewHolder {

    /** The row was picked up for dragging. */
    void onItemSelected();

    /** The row was let go. */
    void onItemClear();
}
