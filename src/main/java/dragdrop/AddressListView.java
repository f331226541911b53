package dragdrop;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of the order's addresses whose rows can be dragged to change their order: a row asks it
 * to start dragging when its handle is touched.
 */
public interface AddressListView {

    void onStartDrag(RecyclerView.ViewHolder holder);
}
