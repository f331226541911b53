/*
 * Feeds a RecyclerView with bundle history rows. setItems copies the non-null entries into the
 * adapter's own list and redraws. onCreateViewHolder inflates a row whose holder looks up its
 * three text views once, and onBindViewHolder fills them from the item at that position. The
 * internal list is the only state, and getItemCount and getItem read it.
 */
package preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import recycler.BaseAdapter;
import text.DateUtils;

/**
 * The bundle history list: one row a past bundle with its work type, the time it ran from and to,
 * and its work address. Null entries (bundles the server sent in a form the app can't read) are
 * left out.
 */
public class PreviewAdapter extends BaseAdapter<PreviewAdapter.ViewHolder> {

    /**
     * Owned by the adapter, and filled only by setItems, so later changes to a caller's list don't
     * reach the rows.
     */
    private final List<BundlesHistoryItem> items = new ArrayList<>();

    public void setItems(List<BundlesHistoryItem> bundles) {
        // Clearing first means a null argument leaves an empty list rather than the old rows.
        items.clear();
        if (bundles != null) {
            for (BundlesHistoryItem item : bundles) {
                if (item != null) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** The bundle shown at the position, null outside the list. */
    public BundlesHistoryItem getItem(int position) {
        // An out-of-range position such as -1 gives null instead of an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundle_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Never null here, because setItems drops null entries.
        BundlesHistoryItem item = items.get(position);
        WorkType workType = item.getOrderBundleType();
        // Falls back to the unknown-work-type text when the type or its name is missing.
        holder.title.setText(workType != null && workType.getName() != null
                ? workType.getName()
                : holder.itemView.getContext().getString(R.string.renvino_unknown_work_type));
        holder.period.setText(formatPeriod(item));
        AddressAfterCreating address = item.getAddress();
        String addressText = address != null ? address.getTmAddress() : null;
        holder.address.setText(addressText);
        // A null or empty address hides the line, so no blank gap is left in the row.
        holder.address.setVisibility(addressText == null || addressText.isEmpty() ? View.GONE : View.VISIBLE);
        setupItemView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** "dd.MM.yyyy HH:mm - HH:mm"; a missing end leaves the start alone. */
    private static String formatPeriod(BundlesHistoryItem item) {
        Calendar start = item.getStartTime();
        Calendar end = item.getEndTime();
        // With no start the date part is empty, so a bundle with only an end shows " - " followed
        // by the end time.
        String startText = start != null ? DateUtils.formatDateTime(start.getTime()) : "";
        if (end == null) {
            return startText;
        }
        return startText + " - " + DateUtils.formatTime(end);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView period;
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bundle_preview_title);
            period = itemView.findViewById(R.id.bundle_preview_period);
            address = itemView.findViewById(R.id.bundle_preview_address);
        }
    }
}
