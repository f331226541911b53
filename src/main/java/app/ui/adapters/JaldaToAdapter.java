/*
 * RecyclerView adapter that shows a list of transport items as rows, each with a crew-type image
 * loaded through Glide, an availability status, a start/finish time window, a remove button and a
 * divider. setItems replaces the adapter's own list and rebinds every row. onCreateViewHolder
 * inflates a row and onBindViewHolder hands it to ViewHolder.bind, which calls one helper per part
 * of the row. Several helpers read shared state at bind time: the current bundle from
 * JaldaToRepository decides whether manual selection is allowed, and the uncreated order from
 * OrderManager2 gives the departure timezone and departure time. Clicks are passed to the Listener
 * set through setListener.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.jaldato.JaldaToRepository;

import recycler.BaseAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import time.DateFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import logging.ErrorLogger;

import orders.OrderManager2;

import text.DateUtils;

import com.bumptech.glide.request.target.Target;

public class JaldaToAdapter extends BaseAdapter {

    /**
     * The adapter's own backing list; setItems copies elements into it, so later changes to the
     * caller's list are not shown until setItems is called again.
     */
    private final List<TransportItem> items = new ArrayList<>();
    private final Context context;
    /**
     * May be null: selection clicks are then ignored, and time clicks only flash the highlight.
     */
    private Listener listener;
    /**
     * Built once when the class loads, as two lines with the placeholders %1$s for the start and
     * %2$s for the finish; being static, it keeps the strings resolved at that moment.
     */
    private final static String timeRangeFormat;

    static {
        // The application instance is used because the static initializer runs before any adapter,
        // and so before any constructor context, exists.
        Context context = TaxophoneApplication.instance();
        String startLine = context.getString(R.string.sp_trans_time_group_start_time);
        String finishLine = context.getString(R.string.sp_trans_time_group_finish_time);
        timeRangeFormat = (startLine + " %1$s\n" + finishLine + " %2$s");
    }

    public interface Listener {

        void onTransportSelected(TransportItem transportItem);

        void onTransportTimeClicked(TransportItem transportItem);
    }

    public JaldaToAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both callbacks hide the row's progress bar and return false, so Glide still sets the loaded
     * bitmap or the error drawable into the target itself.
     */
    private RequestListener buildImageListener(final ProgressBar progressBar) {
        return new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                             Target target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model,
                             Target target,
                             DataSource dataSource, boolean isFirstResource) {
                // The cast holds because bindIcon builds every request with asBitmap.
                return onBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
            }

            public boolean onBitmapReady(final Bitmap resource, Object model,
                                         Target target,
                                         DataSource dataSource, boolean isFirstResource) {
                // Any exception from hiding the bar is logged and not rethrown, so it cannot break
                // Glide's delivery of the resource.
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (final Exception e) {
                    ErrorLogger.getInstance().log(e);
                }
                return false;
            }
        };
    }

    /**
     * A null or empty argument just empties the list; in every case the whole list is rebound with
     * notifyDataSetChanged, not by item ranges.
     */
    public void setItems(List<TransportItem> items) {
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(ViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public JaldaToAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        final View v =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);

        return new ViewHolder(v);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Cache signature of a crew type image.
     * The key holds only the hash of the image path, so it doesn't depend
     * on the size of the ImageView or its scale type.
     */
    static class ImageCacheKey implements Key {

        private final int hash;

        /**
         * @param crewType Object of type CrewType associated with some Crew.
         *                 If it is null or has no image path, the key is random.
         */
        ImageCacheKey(CrewType crewType) {
            // With a random hash, two requests almost never share a key, so the image is not
            // reused from Glide's memory cache.
            if (crewType == null) {
                hash = UUID.randomUUID().toString().hashCode();
            } else if (!TextUtils.isEmpty(crewType.getImgPath())) {
                // Keys depend only on the path string: two crew types whose image path is the same
                // give equal keys and share cached bitmaps.
                hash = crewType.getImgPath().hashCode();
            } else {
                hash = UUID.randomUUID().toString().hashCode();
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Integer.SIZE counts bits, so the buffer is 32 bytes. putInt writes the hash as four
            // big-endian bytes at the start, and the rest stays zero, so equal hashes always feed
            // the digest equal bytes.
            final ByteBuffer wrap = ByteBuffer.allocate(Integer.SIZE);
            messageDigest.update(wrap.putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            // equals and hashCode use only the hash, which keeps them consistent as Glide's
            // memory-cache lookup requires.
            return (obj instanceof ImageCacheKey) && (hash == ((ImageCacheKey) obj).hash);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar loadingBar;
        private final ImageView techIcon;
        private final ImageView techStatusIcon;
        private final TextView techStatus;
        private final ImageButton removeTechButton;
        private final TextView techName;
        private final View divider;
        private final TextView timeStatus;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        ViewHolder(View itemView) {
            super(itemView);
            loadingBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatus = itemView.findViewById(R.id.tech_status);
            removeTechButton = itemView.findViewById(R.id.remove_tech);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatus = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * With no uncreated order the date comes back unchanged. Otherwise it is shifted into the
         * order's departure timezone, so all row times appear in the departure location's time.
         */
        private Date convertToDepartureTimezone(Date date) {
            final UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                return DateFormatter.getInstance().toTimeZone(date, uncreatedOrder.getDepartureTimezone()).getTime();
            }
            return date;
        }

        /**
         * The bundle and position were captured when the row was bound. The item is read from the
         * list as it is at click time, and nothing happens unless a listener exists and the
         * captured bundle allows manual selection.
         */
        private void onManualSelect(CarsForOrderBundle bundle, int position, View view) {
            if (listener == null || bundle == null || !bundle.isCanUseManualSelectMode()) return;
            TransportItem transportItem = items.get(position);
            listener.onTransportSelected(transportItem);
        }

        /**
         * The highlight flash runs whenever the captured bundle allows manual selection, even with
         * no listener set.
         */
        private void onTimeClick(CarsForOrderBundle bundle, Context context, TransportItem transportItem, View view) {
            if (bundle == null || !bundle.isCanUseManualSelectMode()) return;
            highlightTimeStatus(context);
            if (listener != null) {
                listener.onTransportTimeClicked(transportItem);
            }
        }

        private void setTimeColor(@ColorInt int color) {
            timeStatus.setTextColor(color);
        }

        /**
         * Runs after bindTimeStatus in bind, so it replaces the arrow icon set there. The icon
         * ends up as the accent-tinted "more" icon whether or not the time line is visible.
         */
        private void bindMoreIcon() {
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_options_more, R.color.accent));
        }

        /**
         * An empty name leaves the TextView's current text unchanged.
         */
        private void bindName(CrewType crewType) {
            if (!TextUtils.isEmpty(crewType.getName())) {
                techName.setText(crewType.getName());
            }
        }

        /**
         * true selects the available icon and text, false the unavailable ones, each with its own
         * tint colour.
         */
        private void bindStatus(TransportItem transportItem) {
            final Drawable statusDrawable;
            if (transportItem.status) {
                statusDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_available, R.color.spec_tech_btn_default);
                techStatusIcon.setImageDrawable(statusDrawable);

                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                statusDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_unavailable, R.color.enabled_heart_color);
                techStatusIcon.setImageDrawable(statusDrawable);

                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindIcon(Context context, CrewType crewType) {
            // Clearing first keeps a recycled row from showing the previous item's image while the
            // new one loads.
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(crewType.getImgPath())) {
                // The bar stays visible until buildImageListener's callbacks hide it on success or
                // failure.
                loadingBar.setVisibility(View.VISIBLE);
                // No disk caching, so images come from the network or from the memory cache under
                // the path-based signature. A failed load shows the crew type's placeholder.
                RequestBuilder<Bitmap> request = Glide.with(context)
                        .asBitmap()
                        .signature(new ImageCacheKey(crewType))
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(CrewInfo.getImagePlaceholder(crewType));

                request.listener(buildImageListener(loadingBar)).into(techIcon);
            } else {
                loadingBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(CrewInfo.getImagePlaceholder(crewType));
            }
        }

        private void bindRemoveButton(int position) {
            // The bundle is read once per bind and captured by the click lambda, so a click checks
            // manual mode as it was at bind time. The listener is set even when the button is
            // hidden.
            final CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCurrentBundle();
            if (bundle != null && bundle.isCanUseManualSelectMode()) {
                removeTechButton.setVisibility(View.VISIBLE);
            } else {
                removeTechButton.setVisibility(View.GONE);
            }
            removeTechButton.setOnClickListener((view) -> onManualSelect(bundle, position, view));
        }

        private void bindTimeClickListener(TransportItem transportItem, Context context) {
            final CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCurrentBundle();
            // The bundle is captured here too; onTimeClick tests the mode as it was when the row
            // was bound.
            timeStatusClickable.setOnClickListener((view) -> onTimeClick(bundle, context, transportItem, view));
        }

        private void bindTimeStatus(TransportItem transportItem) {
            // The time line is hidden only when a bundle exists and forbids manual selection. With
            // no bundle at all it is shown.
            final CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCurrentBundle();
            if (bundle != null && !bundle.isCanUseManualSelectMode()) {
                timeStatus.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setText(null);
                return;
            }
            setTimeIcon.setVisibility(View.VISIBLE);
            timeStatus.setVisibility(View.VISIBLE);
            setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_default_v));
            Date startDate = transportItem.startTime;
            Date endDate = transportItem.finishTime;
            // Cases: both times known gives the range, neither gives a hint text, and only one
            // known derives the other end below.
            if (startDate != null && endDate != null) {
                timeStatus.setText(
                        String.format(
                                timeRangeFormat,
                                DateUtils.formatDateTime(convertToDepartureTimezone(startDate)),
                                DateUtils.formatDateTime(convertToDepartureTimezone(endDate))));
            } else if (startDate == null && endDate == null) {
                timeStatus.setText(R.string.sp_trans_time_group_status_hint);
            } else {
                UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
                WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
                // Without an order, a work type or a departure time this returns early. The views
                // are visible but keep whatever text they held before.
                if (uncreatedOrder == null || workType == null) return;
                Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
                if (departureTime == null) return;
                if (transportItem.startTime != null) {
                    // Only the start is known: the finish is the start plus the work duration in hours
                    Date finishTime;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(transportItem.startTime);
                    // Finish = the item's start time + duration in hours, e.g.
                    // start 10:00 with a duration of 3 gives 13:00.
                    cal.add(Calendar.HOUR, workType.getDuration());
                    finishTime = cal.getTime();
                    timeStatus.setText(
                            String.format(
                                    timeRangeFormat,
                                    DateUtils.formatDateTime(convertToDepartureTimezone(transportItem.startTime)),
                                    DateUtils.formatDateTime(convertToDepartureTimezone(finishTime))));
                } else if (transportItem.finishTime != null) {
                    timeStatus.setText(
                            String.format(
                                    timeRangeFormat,
                                    DateUtils.formatDateTime(convertToDepartureTimezone(departureTime)),
                                    DateUtils.formatDateTime(convertToDepartureTimezone(transportItem.finishTime))));
                }
            }
        }

        private void highlightTimeStatus(Context context) {
            // Switches to the primary text colour and back to the secondary one after 100 ms.
            // postDelayed runs the reset on the view's UI thread.
            @ColorInt final int highlightColor = ContextCompat.getColor(context, R.color.primary_text_color);
            @ColorInt final int timeColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            setTimeColor(highlightColor);
            timeStatus.postDelayed(() -> setTimeColor(timeColor), 100);
        }

        /**
         * Every row except the last shows a divider. The last uses INVISIBLE rather than GONE, so
         * its row height stays the same.
         */
        private void bindDivider(int position) {
            if (items != null && items.size() > 0) {
                if (position != items.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        void bind(int position) {
            // A null item or a null crew type stops binding entirely, leaving all views as the
            // recycled row had them.
            final TransportItem item = items.get(position);
            if (item == null) return;
            // The application context is passed to Glide and the click handlers, so image loads
            // follow the application's lifecycle, not an activity's.
            Context context = TaxophoneApplication.instance();
            CrewType crewType = item.crewType;
            if (crewType == null) return;

            // Order matters: bindMoreIcon must follow bindTimeStatus, since both set setTimeIcon's
            // drawable and the later one wins.
            bindName(crewType);
            bindIcon(context, crewType);
            bindStatus(item);
            bindTimeStatus(item);
            bindRemoveButton(position);
            bindDivider(position);
            bindMoreIcon();
            bindTimeClickListener(item, context);
        }
    }
}
