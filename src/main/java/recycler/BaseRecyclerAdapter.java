package recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the adapters that manage their own view holders and attach/detach handling (the chat).
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
