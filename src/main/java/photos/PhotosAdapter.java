/*
 * Binds each LoadResult to one row, taking its first as the title and its second as the file path.
 * It looks that path up in the stubs and sent lists to choose how transparent the photo and the
 * remove icon are. Taps are reported to the PhotoListener by the row's current adapter position.
 * The setters only replace the lists, so the caller must notify the adapter for rows to be
 * redrawn.
 */
package photos;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import files.LoadResult;

/**
 * The photos attached to an order's feedback, each as a thumbnail with its name and a remove
 * icon. Photos already sent can't be removed (their icon is dimmed); photos still waiting to be
 * sent ("stubs") are shown half transparent.
 */
public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

    /** Told which photo (position) was tapped or asked to be removed. */
    public interface PhotoListener {
        void onPhotoClicked(int index);

        void onPhotoRemoved(int index);
    }

    private final Context context;
    private List<LoadResult> files = new ArrayList<>();
    private List<String> stubs = new ArrayList<>();
    private List<String> sendFiles = new ArrayList<>();
    @Nullable
    private PhotoListener listener;

    public PhotosAdapter(Context context) {
        this.context = context;
    }

    /** The photos: title and path of each; null shows none. */
    public void setFiles(@Nullable List<LoadResult> files) {
        // The list is kept as given, not copied, so later changes by the caller show up on the
        // next redraw.
        this.files = files != null ? files : new ArrayList<>();
    }

    /** Paths of the photos not sent yet. */
    public void setStubs(@Nullable List<String> stubs) {
        this.stubs = stubs != null ? stubs : new ArrayList<>();
    }

    /** Paths of the photos already sent. */
    public void setSendFiles(@Nullable List<String> sendFiles) {
        this.sendFiles = sendFiles != null ? sendFiles : new ArrayList<>();
    }

    public void setListener(@Nullable PhotoListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feedback_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        // position indexes files directly, so the row count and the files list must stay in step.
        holder.bind(files.get(position));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView photoView;
        private final TextView titleView;
        private final ImageView removeView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.feedback_photo_image);
            titleView = itemView.findViewById(R.id.feedback_photo_title);
            removeView = itemView.findViewById(R.id.feedback_photo_remove);
        }

        /**
         * Glide loads the file through its URI and shows the error drawable when loading fails.
         */
        void bind(LoadResult file) {
            String path = file.second;
            titleView.setText(file.first);
            Glide.with(context)
                    .load(path != null ? Uri.fromFile(new File(path)) : null)
                    .centerCrop()
                    .error(R.drawable.ic_photo_load_error)
                    .into(photoView);
            // The photo is half transparent when its path is among the stubs; a null path is never
            // matched.
            photoView.setAlpha(path != null && stubs.contains(path) ? 0.5f : 1f);
            // sent is fixed at bind time and read later by the remove listener, so after
            // setSendFiles the rows must be rebound for taps to follow the new list.
            boolean sent = path != null && sendFiles.contains(path);
            removeView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_remove_photo));
            removeView.setAlpha(sent ? 0.25f : 1f);
            photoView.setOnClickListener(v -> {
                // The position is read at tap time rather than taken from bind, so it stays right
                // after rows move; taps that get NO_POSITION are dropped.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onPhotoClicked(position);
                }
            });
            removeView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Remove taps on sent photos are ignored; only their dimmed icon shows this.
                if (!sent && listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onPhotoRemoved(position);
                }
            });
        }
    }
}
