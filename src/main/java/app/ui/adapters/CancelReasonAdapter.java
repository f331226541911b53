/*
 * Shows a list of order-cancel reasons as radio-style rows in a RecyclerView, where each row's
 * icon, text colour and weight follow the reason's selected flag. The caller hands over the list
 * through setReasons, and getItemCount reports zero until then. onBindViewHolder sends each row
 * through bindReasonHolder to the holder's bind, which styles the row and passes its container and
 * position to the inherited setupItemView.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

import recycler.BaseAdapter;

public class CancelReasonAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Null until setReasons is called; getItemCount treats null as an empty list.
     */
    private List<OrderCancelReason> reasons;

    public CancelReasonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (reasons != null) {
            return reasons.size();
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ReasonViewHolder instances.
        ReasonViewHolder reasonHolder = (ReasonViewHolder) holder;
        bindReasonHolder(reasonHolder, position);
    }

    public void bindReasonHolder(ReasonViewHolder holder, int position) {
        // Requires reasons to be set and position to be below getItemCount, which is the range
        // RecyclerView binds.
        OrderCancelReason reason = reasons.get(position);
        holder.bind(reason, position);
    }

    @Override
    public CancelReasonAdapter.ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);

        return new ReasonViewHolder(view);
    }

    public void setReasons(List<OrderCancelReason> reasons) {
        // Stores the caller's list reference and triggers no refresh, so the caller must notify
        // the adapter afterwards.
        this.reasons = reasons;
    }

    /**
     * An inner class so that bind can reach the adapter's context and its setupItemView.
     */
    class ReasonViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup container;
        private final TextView titleView;
        private final ImageView iconView;

        ReasonViewHolder(View view) {
            super(view);
            container = (ViewGroup) view.findViewById(R.id.item_requirements_view);
            titleView = (TextView) view.findViewById(R.id.item_requirements_title);
            iconView = (ImageView) view.findViewById(R.id.item_requirements_icon);
        }

        void bind(OrderCancelReason reason, int position) {
            // Both branches set the icon, colour and typeface, so a recycled row never keeps the
            // previous reason's style.
            boolean isSelected = reason.isSelected();

            // title
            titleView.setText(reason.getName());

            // title & icon style
            if (isSelected) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.custom_cancel_reason_color_selected));
                titleView.setTypeface(null, Typeface.BOLD);
            } else {
                iconView.setImageResource(R.drawable.icon_chek_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.custom_cancel_reason_color));
                titleView.setTypeface(null, Typeface.NORMAL);
            }

            // The row reports clicks with its position.
            setupItemView(container, position);
        }
    }

}
