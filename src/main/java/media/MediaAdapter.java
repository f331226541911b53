/*
 * Keeps its own copy of the image paths and shows each one as a Glide-loaded, centre-cropped cell.
 * The selection is a list of paths rather than positions, so every cell holding a selected path
 * shows the mark. Taps only report positions to the listeners. The selection changes only through
 * toggleSelection, and a bind with a payload redraws just the mark and the dimming.
 */
package media;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import recycler.BaseAdapter;

/**
 * A grid of images (file paths), square cells of the width given. A tap on a cell reports it to
 * the click listener; with selection on, the cell's mark reports it to the selection listener,
 * and selected images carry the mark.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /** Told which cell's mark was tapped. */
    public interface SelectionListener {
        void onSelectionChanged(int position);
    }

    private final Context context;
    private final List<String> items = new ArrayList<>();
    /**
     * Holds paths, not positions, so duplicate paths in items share one selected state.
     */
    private final List<String> selectedItems = new ArrayList<>();
    /**
     * Read only when a holder is created. A value of zero or less keeps the layout's own size, and
     * a later change reaches only holders created after it.
     */
    private int itemWidth;
    private boolean selectionEnabled;
    @Nullable
    private BaseAdapter.ItemClickListener itemClickListener;
    @Nullable
    private SelectionListener selectionListener;

    public MediaAdapter(Context context) {
        this.context = context;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItems(List<String> items) {
        // Copies the entries, so later changes to the caller's list are not seen here. A null list
        // leaves the grid empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public List<String> getItems() {
        return items;
    }

    /** The selected paths (the live list). */
    public List<String> getSelectedItems() {
        return selectedItems;
    }

    public void setItemClickListener(@Nullable BaseAdapter.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    public void setSelectionListener(@Nullable SelectionListener listener) {
        this.selectionListener = listener;
    }

    /** Selects the image at the position, or unselects it when selected. */
    public void toggleSelection(int position) {
        // Out-of-range positions such as -1 or items.size() are ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        String path = items.get(position);
        // remove returns false when the path was not selected, so one call either drops the path
        // or adds it, and a path is never added twice.
        if (!selectedItems.remove(path)) {
            selectedItems.add(path);
        }
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
        if (itemWidth > 0) {
            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemWidth));
        }
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind. Any payload, whatever it holds, refreshes only
        // the mark and the alpha and skips reloading the image.
        if (payloads.isEmpty()) {
            holder.bind(items.get(position));
        } else {
            holder.bindSelection(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final ImageView checkView;

        MediaViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.media_image);
            checkView = itemView.findViewById(R.id.media_check);
        }

        void bind(String path) {
            // A null path passes a null model to Glide, and a failed load shows the error
            // drawable.
            Glide.with(context)
                    .load(path != null ? Uri.fromFile(new File(path)) : null)
                    .centerCrop()
                    .error(R.drawable.ic_photo_load_error)
                    .into(imageView);
            imageView.setOnClickListener(v -> {
                // The position is read at tap time, so a cell that moved since binding reports its
                // current index. NO_POSITION, as for a cell being removed, is skipped.
                int position = getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            });
            checkView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Whether selection is on is checked at tap time. The tap only reports the
                // position and leaves the selected list unchanged.
                if (selectionEnabled && selectionListener != null && position != RecyclerView.NO_POSITION) {
                    selectionListener.onSelectionChanged(position);
                }
            });
            bindSelection(path);
        }

        void bindSelection(String path) {
            // With selection off the mark is GONE, but selected paths still dim the image to 0.7.
            checkView.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
            boolean selected = selectedItems.contains(path);
            checkView.setImageResource(selected ? R.drawable.media_selected_mark : R.drawable.media_unselected_mark);
            imageView.setAlpha(selected ? 0.7f : 1f);
        }
    }
}
