package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import app.ui.address.AddressItem;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseAdapter;

/**
 * The list under the address search field: the addresses the search suggests, or the recent
 * (history) addresses before anything is typed. A row shows the address and its city with an icon
 * for what it is; a click reports the row's position.
 */
public class SuggestionAdapter extends BaseAdapter<SuggestionAdapter.SuggestionViewHolder> {

    private List<?> items = new ArrayList<>();

    /** Takes the list of AddressItem as is; call notifyDataSetChanged to show it. */
    public void setItems(List<?> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        holder.bind((AddressItem) items.get(position));
        setupItemView(holder.itemView, position);
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconView;
        final TextView titleView;
        final TextView subtitleView;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.favorite_suggestion_icon);
            titleView = itemView.findViewById(R.id.favorite_suggestion_title);
            subtitleView = itemView.findViewById(R.id.favorite_suggestion_subtitle);
        }

        void bind(AddressItem item) {
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
            iconView.setImageResource(iconOf(item));
        }

        /** A saved address has no kind: a favourite gets the bookmark, the rest the history icon. */
        private static int iconOf(AddressItem item) {
            AddressItem.AddressKind kind = item.getKind();
            if (kind == null) {
                return item.isFavorite() ? R.drawable.ic_bookmark : R.drawable.ic_history;
            }
            switch (kind) {
                case STREET:
                    return R.drawable.icon_street;
                case POINT:
                    return R.drawable.icon_point;
                default:
                    return R.drawable.icon_house;
            }
        }
    }
}
