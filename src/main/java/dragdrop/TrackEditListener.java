package dragdrop;

/**
 * Told about drag and swipe edits of the route list.
 */
public interface TrackEditListener {

    /** A row was dragged from one place to another. */
    void onItemMove(int fromPosition, int toPosition);

    /** A row was swiped away. */
    void onItemDismiss(int position);
}
