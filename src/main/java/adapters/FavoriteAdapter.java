package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseAdapter;

/**
 * The favourite addresses list: each row shows the name a favourite was saved under, its address
 * and the entrance/apartment details. A click on a row opens it; its delete button asks to remove
 * it. Both report the row's position.
 */
public class FavoriteAdapter extends BaseAdapter<FavoriteAdapter.FavoriteViewHolder> {

    /** Told which favourite (adapter position) the user wants removed. */
    public interface ItemDeleteListener {
        void onItemDelete(int position);
    }

    private final LayoutInflater inflater;
    private List<?> items = new ArrayList<>();
    @Nullable
    private ItemDeleteListener itemDeleteListener;

    public FavoriteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /** Takes the list of HistoryAddress as is; call notifyDataSetChanged to show it. */
    public void setItems(List<?> items) {
        this.items = items;
    }

    public void setOnItemDeleteListener(@Nullable ItemDeleteListener listener) {
        this.itemDeleteListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(inflater.inflate(R.layout.item_favorite_address, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        holder.bind((HistoryAddress) items.get(position));
        setupItemView(holder.itemView, position);
        holder.deleteButton.setOnClickListener(v -> {
            if (itemDeleteListener != null) {
                itemDeleteListener.onItemDelete(position);
            }
        });
    }

    static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView addressView;
        final TextView detailsView;
        final ImageView deleteButton;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.favorite_item_name);
            addressView = itemView.findViewById(R.id.favorite_item_address);
            detailsView = itemView.findViewById(R.id.favorite_item_details);
            deleteButton = itemView.findViewById(R.id.favorite_item_delete);
        }

        void bind(HistoryAddress address) {
            nameView.setText(address.getName());
            // The city follows the street, as in "Lenina 5, Moscow".
            String text = address.getTitle();
            if (!TextUtils.isEmpty(address.getSubtitle())) {
                text = TextUtils.isEmpty(text) ? address.getSubtitle() : text + ", " + address.getSubtitle();
            }
            addressView.setText(text);
            detailsView.setText(address.getEntranceNumber());
            detailsView.setVisibility(TextUtils.isEmpty(address.getEntranceNumber()) ? View.GONE : View.VISIBLE);
        }
    }
}
