package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The drivers who answered an auction order: name, car and arrival time a row, with buttons to
 * decline or accept the driver's offer. A tap on the row selects the driver.
 */
public class AuctionDriversAdapter extends RecyclerView.Adapter<AuctionDriversAdapter.DriverViewHolder> {

    /** Told about choices in the list. */
    public interface Listener {
        /** The row at this position was tapped. */
        void onDriverSelected(int position);

        /** The accept button of the row at this position was pressed. */
        void selectAcceptedCrew(int position);

        /** The decline button of the row at this position was pressed: the offer leaves the list. */
        void removeDriverAt(int position);
    }

    private List<CrewInfo> items;
    private Listener listener;

    public List<CrewInfo> getItems() {
        return items;
    }

    public void setItems(List<CrewInfo> items) {
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Empties the list and refreshes it. */
    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DriverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auction_driver, parent, false);
        return new DriverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriverViewHolder holder, int position) {
        CrewInfo crewInfo = items.get(position);
        holder.name.setText(crewInfo.getDriverName());
        holder.car.setText(crewInfo.getMarkModelNumber());
        int minutes = crewInfo.getSourceTimeHours() * 60 + crewInfo.getSourceMinutes();
        holder.time.setText(holder.itemView.getContext().getString(R.string.auction_driver_arrival_minutes, minutes));
        holder.itemView.setOnClickListener(v -> notifySelected(holder));
        holder.accept.setOnClickListener(v -> notifyAccepted(holder));
        holder.decline.setOnClickListener(v -> notifyDeclined(holder));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void notifySelected(DriverViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onDriverSelected(position);
        }
    }

    private void notifyAccepted(DriverViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.selectAcceptedCrew(position);
        }
    }

    private void notifyDeclined(DriverViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.removeDriverAt(position);
        }
    }

    static class DriverViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView car;
        final TextView time;
        final View accept;
        final View decline;

        DriverViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.auction_driver_name);
            car = itemView.findViewById(R.id.auction_driver_car);
            time = itemView.findViewById(R.id.auction_driver_time);
            accept = itemView.findViewById(R.id.auction_driver_accept);
            decline = itemView.findViewById(R.id.auction_driver_decline);
        }
    }
}
