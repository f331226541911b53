/*
 * ItemTouchHelper asks this callback which gestures a row allows and passes drags and swipes on to
 * the TrackEditListener as adapter positions. setMode switches swiping on or off. The selection
 * hooks tell rows that implement ItemTouchViewHolder when they are picked up and put down.
 */
package drag;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import dragdrop.ItemTouchViewHolder;
import dragdrop.TrackEditListener;

/**
 * Lets the client reorder the route's addresses by long-press dragging, and, while the order is
 * still being made, remove one by swiping it away; in a created order rows are removed only with
 * their delete icons. The list decides which moves it accepts.
 */
public class AddressDragCallback extends ItemTouchHelper.Callback {

    private final TrackEditListener listener;
    /**
     * The default mode leaves swiping on until setMode says otherwise.
     */
    private MenuTrackListView.DisplayType mode = MenuTrackListView.DisplayType.UNCREATED_ORDER;

    public AddressDragCallback(TrackEditListener listener) {
        this.listener = listener;
    }

    public void setMode(MenuTrackListView.DisplayType mode) {
        this.mode = mode;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Any mode other than UNCREATED_ORDER gives swipe flags of 0, so only dragging stays.
        int swipeFlags = mode == MenuTrackListView.DisplayType.UNCREATED_ORDER
                ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Each step reports its from and to positions; dragging row 2 over row 1 gives (2, 1).
        // Returning true lets the drag continue from the target position.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions remove the row at its position.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The instanceof check also skips the null holder that comes with the idle state.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base reset runs first, then the row restores its own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
