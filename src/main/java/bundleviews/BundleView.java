/*
 * Draws a bundle and its current order on one sheet. The owner sets the listener, the bundle and
 * the order, then calls refresh (or the onContentReady override runs), which redraws the bundle
 * part from currentBundle and the order part from jaldaToOrder. Either may be null; the rows then
 * fall back to empty, hidden or placeholder texts. The requirements row is labelled with the
 * bundle's requirement count, and a click on it either asks the listener to open the full list or
 * passes it a message.
 */
package bundleviews;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.util.Calendar;
import java.util.List;

import app.jaldato.JaldaToRepository;
import app.ui.base.OverscrollDisabledLayout;
import text.DateUtils;

/**
 * The state of a bundle on the expanded sheet of the bundle status screen: its work type and
 * where the fleet stands with it, the work address, the order on screen (its state, start and
 * length) and the bundle's requirements, which open in full on a click.
 */
public class BundleView extends OverscrollDisabledLayout {

    /** Told what the user asked for on the bundle's sheet. */
    public interface Listener {
        /** Show the bundle's requirements in full. */
        void switchToAttrsMode();

        /** Tell the user something. */
        void showMessage(@StringRes int messageResId);
    }

    private final TextView workTypeView;
    private final TextView bundleStateView;
    private final TextView addressView;
    private final TextView orderStateView;
    private final TextView orderTimeView;
    private final TextView orderDurationView;
    private final TextView attrsView;

    /**
     * These two fields are only read while drawing, so setting them changes nothing on screen
     * until the next refresh.
     */
    private OrderBundle currentBundle;
    private JaldaToOrder jaldaToOrder;
    private Listener listener;

    public BundleView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_view, this, true);
        workTypeView = findViewById(R.id.bundle_work_type);
        bundleStateView = findViewById(R.id.bundle_state);
        addressView = findViewById(R.id.bundle_address);
        orderStateView = findViewById(R.id.bundle_order_state);
        orderTimeView = findViewById(R.id.bundle_order_time);
        orderDurationView = findViewById(R.id.bundle_order_duration);
        attrsView = findViewById(R.id.bundle_attrs);
        findViewById(R.id.bundle_attrs_clickable).setOnClickListener(this::onAttrsClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle currentBundle) {
        this.currentBundle = currentBundle;
    }

    public void setJaldaToOrder(JaldaToOrder jaldaToOrder) {
        this.jaldaToOrder = jaldaToOrder;
    }

    /** Shows the bundle and order last set. */
    public void refresh() {
        onContentReady();
    }

    @Override
    protected void onContentReady() {
        showBundle();
        showOrder();
    }

    private void showBundle() {
        WorkType workType = JaldaToRepository.getInstance().getWorkTypeFor(currentBundle);
        workTypeView.setText(workType != null ? workType.getName() : null);
        if (currentBundle != null) {
            bundleStateView.setText(bundleStateText(currentBundle.getState()));
        } else {
            bundleStateView.setText(null);
        }

        // Only the first address is shown; a null bundle, an empty list or a null first entry
        // leave address null, and setTextOrHide then hides the row.
        String address = null;
        List<AddressAfterCreating> addresses = currentBundle != null ? currentBundle.getAddresses() : null;
        if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
            address = addresses.get(0).getTmAddress();
        }
        setTextOrHide(addressView, address);

        // For example, 3 requirements give the plural text with 3 in it; 0, a null list or no
        // bundle give the no-requirements text, the same one the click reports.
        int attrsCount = countRequirements();
        attrsView.setText(attrsCount > 0
                ? getResources().getQuantityString(R.plurals.bundle_attrs_count, attrsCount, attrsCount)
                : getContext().getString(R.string.special_transport_request_attrs_not_attrs));
    }

    private void showOrder() {
        // With no order, the status comes from getStatusString(null) and both the time and
        // duration rows are hidden, so values of an earlier order don't stay on screen.
        if (jaldaToOrder == null) {
            orderStateView.setText(JaldaToOrder.getStatusString(null));
            orderTimeView.setVisibility(GONE);
            orderDurationView.setVisibility(GONE);
            return;
        }
        orderStateView.setText(JaldaToOrder.getStatusString(jaldaToOrder.getState()));

        // A source time that parses to null leaves the start row hidden.
        Calendar start = DateUtils.parseCalendar(jaldaToOrder.getSourceTime());
        setTextOrHide(orderTimeView, start != null
                ? getContext().getString(R.string.bundle_order_start, DateUtils.formatDateTime(start.getTime()))
                : null);

        // Minutes are split into hours and minutes, so 135 shows as 2 and 15. The row shows only
        // for an individual duration above zero; otherwise it is hidden.
        int minutes = jaldaToOrder.getDuration();
        setTextOrHide(orderDurationView, jaldaToOrder.hasIndividualDuration() && minutes > 0
                ? getContext().getString(R.string.bundle_order_duration, minutes / 60, minutes % 60)
                : null);
    }

    private int countRequirements() {
        List<Requirement> requirements = currentBundle != null ? currentBundle.getRequirements() : null;
        return requirements != null ? requirements.size() : 0;
    }

    /** Only a bundle with requirements has any to show; for one without, the user is told so. */
    private void onAttrsClick(View view) {
        // Without a listener the click is ignored.
        if (listener == null) {
            return;
        }
        // The count is taken again at click time, so it follows the last bundle set even if
        // refresh has not been called since.
        if (countRequirements() > 0) {
            listener.switchToAttrsMode();
        } else {
            listener.showMessage(R.string.special_transport_request_attrs_not_attrs);
        }
    }

    @StringRes
    private static int bundleStateText(OrderBundle.State state) {
        if (state == null) {
            return R.string.bundle_state_unknown;
        }
        switch (state) {
            case NEW:
                return R.string.bundle_state_new;
            case CONFIRMED:
                return R.string.bundle_state_confirmed;
            // COMPLETED and any other state share the completed text; only a null state gets the
            // unknown text.
            case COMPLETED:
            default:
                return R.string.bundle_state_completed;
        }
    }

    /**
     * Null or empty text sets the view to GONE, so it takes no space; any other text makes it
     * VISIBLE again, so a row hidden earlier comes back on a later refresh.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
