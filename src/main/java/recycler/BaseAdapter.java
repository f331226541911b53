package recycler;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list adapters: holds the item click listener and wires item views to it.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Told which item (adapter position) was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    @Nullable
    protected ItemClickListener itemClickListener;

    public void setOnItemClickListener(@Nullable ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Makes a click on the item view report the item's position to the click listener. */
    protected void setupItemView(View itemView, final int position) {
        itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }
}
