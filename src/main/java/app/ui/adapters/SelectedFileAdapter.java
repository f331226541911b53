/*
 * Lists file entries, each a title and a remove icon, and forwards taps to a listener. Entries are
 * LoadResult pairs. The adapter also holds a list of selected file names and a list of uploaded
 * file names, set separately. Comparing an entry's file name with those lists decides its title
 * colour and whether removal is allowed; a selected entry gets a faded icon whose tap is ignored.
 * A null item or uploaded list becomes empty, while a null selected list is kept and read as
 * empty.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseAdapter;
import files.LoadResult;

import java.util.ArrayList;
import java.util.List;

public class SelectedFileAdapter extends BaseAdapter
{
    // -----------------------------------------------------------------------
    // Inner types
    // -----------------------------------------------------------------------

    public interface SelectedFileListener
    {
        /**
         * Receives the adapter position that was captured when the row was bound.
         */
        void onTitleClick(int position);

        /**
         * Called only for rows whose file was not in the selected list at bind time.
         */
        void onRemoveClick(int position);
    }

    // -----------------------------------------------------------------------
    // Binding
    // -----------------------------------------------------------------------

    public void bindFile(final SelectedFileViewHolder holder, int position)
    {
        // The position indexes fileItems directly; setFileItems never leaves that list null.
        holder.bindFileItem(fileItems.get(position), position);
    }

    // -----------------------------------------------------------------------
    // SelectedFileViewHolder
    // -----------------------------------------------------------------------

    class SelectedFileViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;
        private final ImageView removeIcon;

        public SelectedFileViewHolder(View view)
        {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.order_statistics_remove_photo_title);
            this.removeIcon = (ImageView) view.findViewById(R.id.order_statistics_remove_photo_img);
        }

        /**
         * With no selected names, every file gets the link colour. Otherwise a name in the
         * selected or the uploaded list gets the link colour and any other name the heart colour.
         * Example: selected ["a"] and uploaded ["b"] give "a" and "b" the link colour and "c" the
         * heart colour.
         */
        private int getFileColor(String fileName)
        {
            // Colours are resolved through the application context, not the adapter's own context.
            Context app = TaxophoneApplication.instance();
            if(selectedFiles == null || selectedFiles.isEmpty()) {
                return ContextCompat.getColor(app, R.color.add_photo_link_color);
            } else {
                if(selectedFiles.contains(fileName) || uploadedFiles.contains(fileName)) {
                    return ContextCompat.getColor(app, R.color.add_photo_link_color);
                } else
                    return ContextCompat.getColor(app, R.color.favorite_heart_color);
            }
        }

        /**
         * A null or empty selection means no file counts as selected.
         */
        private boolean isSelected(String fileName) {
            if(selectedFiles == null || selectedFiles.isEmpty()) {
                return false;
            } else {
                return selectedFiles.contains(fileName);
            }
        }

        void bindFileItem(LoadResult itemToLoad, int position)
        {
            if (itemToLoad != null)
            {
                // first is the shown title and second is the file name used for lookups. An empty
                // title clears the row's title and click handlers instead of binding them.
                if(!((String) itemToLoad.first).isEmpty()) {
                    this.titleView.setText((String) itemToLoad.first);
                    // The colour is chosen by the file name in second, not by the shown title.
                    this.titleView.setTextColor(getFileColor((String) itemToLoad.second));
                    // The remove icon uses a tinted selector built from two colours, the accent
                    // and its darker shade.
                    this.removeIcon.setImageDrawable(BitmapUtils.getTintedSelector(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));
                    // With no listener, this bind sets neither click handler nor the icon alpha.
                    if (listener != null) {
                        this.titleView.setOnClickListener(view -> {
                            // The lambda captures the position at bind time, so the callback
                            // reports the position as it was when the row was bound.
                            onTitleClick(position, view);
                        });

                        // Selection is worked out once per bind and captured, so a later
                        // setSelectedFiles changes tap behaviour only after the row is bound
                        // again.
                        boolean selected = isSelected((String) itemToLoad.second);

                        // An alpha of 0.25 marks a selected file, whose remove tap onRemoveClick
                        // ignores.
                        this.removeIcon.setAlpha(selected ? 0.25f : 1.0f);
                        this.removeIcon.setOnClickListener(view -> {
                            onRemoveClick(selected, position, view);
                        });
                    }
                } else {
                    // An empty title clears the text and both handlers, so a recycled row cannot
                    // fire callbacks for its old position.
                    this.titleView.setText("");
                    this.titleView.setOnClickListener(null);
                    this.removeIcon.setOnClickListener(null);
                }
            }
        }

        private void onTitleClick(int position, View view) {
            listener.onTitleClick(position);
        }

        private void onRemoveClick(boolean selected, int position, View view) {
            // Removal is forwarded only for a file that was not selected, so tapping a faded icon
            // does nothing.
            if(!selected)
                listener.onRemoveClick(position);
        }
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    public SelectedFileAdapter(Context context)
    {
        // Used to build the tinted remove-icon selector.
        this.context = context;
    }

    @Override
    public SelectedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
        return new SelectedFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder creates only SelectedFileViewHolder instances.
        bindFile((SelectedFileViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        return fileItems != null
                ? fileItems.size()
                : 0;
    }

    public void setFileItems(List<LoadResult> fileItems)
    {
        // Null is replaced with an empty list, so fileItems is never null and the count falls to
        // zero. Any other list is kept by reference.
        this.fileItems = fileItems == null
                ? new ArrayList<>(0)
                : fileItems;
    }

    public void setListener(SelectedFileAdapter.SelectedFileListener listener)
    {
        this.listener = listener;
    }

    public void setUploadedFiles(List<String> uploadedFiles) {
        this.uploadedFiles = uploadedFiles == null
                ? new ArrayList<>(0)
                : uploadedFiles;
    }

    public void setSelectedFiles(List<String> selectedFiles) {
        // Null is stored as it is; getFileColor and isSelected both treat it as an empty
        // selection.
        this.selectedFiles = selectedFiles;
    }
    // -----------------------------------------------------------------------
    // Private fields
    // -----------------------------------------------------------------------

    private Context context;
    private SelectedFileAdapter.SelectedFileListener listener;
    /**
     * May be null; every read of it checks for null first.
     */
    private List<String> selectedFiles;

    private List<LoadResult> fileItems = new ArrayList<>();

    /**
     * Never null, because it starts empty and setUploadedFiles swaps null for an empty list, so
     * getFileColor calls contains on it directly.
     */
    private List<String> uploadedFiles = new ArrayList<>();
}
