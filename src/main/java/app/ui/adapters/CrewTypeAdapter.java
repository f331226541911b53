/*
 * Fills a RecyclerView with crew types, one row each, showing a name, an icon, a tariff badge, a
 * price and a selection highlight, and turns row taps into selection changes reported through
 * CrewTypeListener. Most state lives in singletons. CrewTypeManager holds the selection and the
 * combined flag, OrderManager2 and PaymentManager supply preliminary costs and price formatting,
 * and RouteManager and JaldaToRepository change what counts as the current selection. The adapter
 * keeps its own selectedCrewType and selectedCombined only to tell a toggling tap from a new
 * selection. Each bind runs bindCrewType, bindPrice, updateCombinedViews and updateAlpha in that
 * order, and several of these read selection state that isSelected may rewrite.
 */
package app.ui.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import recycler.BaseAdapter;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import orders.OrderManager2;
import payment.PaymentManager;
import routes.RouteManager;
import app.jaldato.JaldaToRepository;
import text.ArrayUtils;
import text.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class CrewTypeAdapter extends BaseAdapter {
    /**
     * Resolved once, when the class loads, from the application instance, so that instance must
     * exist first. It is used with String.format and one formatted price to build the "from"
     * minimum-cost label.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * Row layouts. getItemViewType returns ordinal() and fromViewType maps numbers back by
     * position, so the constant order must match the switch cases 0, 1 and 2.
     */
    private enum ItemViewType {
        ORDINAL, COMBINED_SELECTED, COMBINED_UNSELECTED;

        /**
         * Any number other than 1 or 2 falls back to ORDINAL, the plain layout.
         */
        public static ItemViewType fromViewType(int viewType) {
            switch (viewType) {
                case 0:
                    return ORDINAL;
                case 1:
                    return COMBINED_SELECTED;
                case 2:
                    return COMBINED_UNSELECTED;
                default:
                    return ORDINAL;
            }
        }
    }

    /**
     * Callbacks fired by selectCrewType. A toggle-off calls onCrewTypeUnselected; a new selection
     * calls onSelectionReset and then onCrewTypeSelected.
     */
    public interface CrewTypeListener {
        void onCrewTypeSelected(CrewType crewType);
        void onCrewTypeUnselected(CrewType crewType);
        void onSelectionReset();
    }

    /**
     * Adapter-local record of the last selection, used by selectCrewType to tell a repeated tap
     * from a new one. CrewTypeManager holds the selection the rest of the code reads, and
     * updateCombinedViews overwrites this field with any row bound as selected.
     */
    private CrewType selectedCrewType;
    /**
     * Whether the last selection made through selectCrewType came from the combined part of a row.
     */
    private boolean selectedCombined;
    /**
     * Set by whichever holder last showed or hid its placeholders, so with several rows it
     * reflects the most recent bind.
     */
    private boolean placeholdersShown;
    private Context context;
    private CrewTypeListener listener;
    /**
     * Raw list of CrewType objects; every read casts its elements to CrewType.
     */
    private List items = new ArrayList();
    /**
     * When true, bindPrice covers prices with animated placeholders and needsEstimate refuses to
     * show estimates.
     */
    private boolean ignoreDestination;
    /**
     * Reset to 0 by bindPrice each time it refreshes costItems, and read through getPrelimCost.
     */
    private double prelimCost;
    /**
     * Turns off combined layouts even when both the client and the crew type allow combined
     * orders.
     */
    private boolean combinedOrdersDisabled;
    private boolean combinedEnabled;

    @Override
    public int getItemViewType(int position) {
        if (!ArrayUtils.isEmptyList(items)) {
            // Cast without a check, so the list must hold only CrewType objects; a null element
            // falls through to the plain layout.
            final CrewType crewType = (CrewType) items.get(position);
            // Reads the manager's selection rather than getCurrentCrewType, so route and JaldaTo
            // modes do not affect which layout a row gets.
            final CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            final boolean requestForBoth = CrewTypeManager.getInstance().isCombined();

            // A combined layout needs three things: the client allows combined orders, this crew
            // type allows them, and combinedOrdersDisabled is false. The inner check repeats the
            // last of these.
            if (canShowCombinedOrders()) {
                if (crewType != null && crewType.isUseCombinedOrders() && !combinedOrdersDisabled) {
                    // COMBINED_SELECTED needs matching ids and the manager's combined flag. For
                    // example, selecting id 5 with a plain tap stores isCombined as false, so row
                    // 5 still gets the unselected combined layout.
                    if (selectedCrewType != null && (crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId()) && requestForBoth)) {
                        return CrewTypeAdapter.ItemViewType.COMBINED_SELECTED.ordinal();
                    } else {
                        return CrewTypeAdapter.ItemViewType.COMBINED_UNSELECTED.ordinal();
                    }
                }
            }
        }

        // Covers empty lists, null items, crew types without combined orders and clients that do
        // not allow them.
        return CrewTypeAdapter.ItemViewType.ORDINAL.ordinal();
    }

    @Override
    public CrewTypeAdapter.CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Takes the parent's context only when setContext was not called first. The bind code
        // reads this field for drawables, dimensions and colors, and several of those steps fall
        // back or skip when it is null.
        if (this.context == null) {
            this.context = parent.getContext();
        }

        // Layouts for the combined types contain the combined_* views. The plain layout may lack
        // them, which is why every combined field is null-checked before use.
        CrewTypeAdapter.ItemViewType itemViewType = CrewTypeAdapter.ItemViewType.fromViewType(viewType);
        int itemId;
        switch (itemViewType) {
            case COMBINED_SELECTED:
                itemId = R.layout.list_item_crew_type_combined_selected;
                break;
            case COMBINED_UNSELECTED:
                itemId = R.layout.list_item_crew_type_combined_unselected;
                break;
            case ORDINAL:
            default:
                itemId = R.layout.list_item_crew_type_new;
                break;
        }

        // Inflated with attachToRoot false, so RecyclerView attaches the row itself while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemId, parent, false);
        return new CrewTypeAdapter.CrewTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CrewTypeViewHolder instances.
        bindItem((CrewTypeAdapter.CrewTypeViewHolder) holder, position);
    }

    /**
     * Last auction cost recorded by bindPrice while binding a row that had preliminary info; it
     * stays 0 until that happens.
     */
    public double getMinCostValue() {
        return this.minCostValue;
    }

    private double minCostValue;

    /**
     * Replaces the context captured in onCreateViewHolder and is used by every later bind.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Clears only the adapter-local toggle state. The selection stored in CrewTypeManager is left
     * as it is, and no listener is called.
     */
    public void reset() {
        selectedCrewType = null;
        selectedCombined = false;
    }

    /**
     * A null argument becomes an empty list, so getItemCount and the holders never see null. A
     * non-null list is kept by reference, so later changes to it are read by later binds.
     */
    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
    }

    public void setIgnoreDestination(boolean ignoreDestination) {
        this.ignoreDestination = ignoreDestination;
    }

    /**
     * Receiver for the selection callbacks. With no listener, a toggle-off tap in selectCrewType
     * changes nothing, while a new selection is still recorded.
     */
    public void setListener2(CrewTypeListener listener) {
        this.listener = listener;
    }

    /**
     * When true, getItemViewType also returns the plain layout for every row.
     */
    public void setCombinedOrdersDisabled(boolean combinedOrdersDisabled) {
        this.combinedOrdersDisabled = combinedOrdersDisabled;
    }

    public void setCombinedEnabled(boolean combined) {
        combinedEnabled = combined;
    }

    /**
     * Route transport mode takes priority over JaldaTo, and JaldaTo over the manager's ordinary
     * selection. In route mode with no selected route, the method falls through to the manager's
     * selection.
     */
    public CrewType getCurrentCrewType() {
        if (RouteManager.getInstance().isRouteTransportMode()) {
            final Route route = RouteManager.getInstance().getSelectedRoute();
            if (route != null) {
                // Builds a new CrewType from the route on every call.
                return crewTypeFromRoute(route);
            }
        } else if (JaldaToRepository.getInstance().isActive()) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            return CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo);
        }

        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /**
     * Checks only the client's permission and the adapter switch; callers test the per-type flag
     * themselves.
     */
    private boolean canShowCombinedOrders() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isUseCombinedOrders() && !combinedOrdersDisabled;
    }

    /**
     * Returns the price used as a minimum. In actual-cost or auction mode it is the preliminary
     * cost for the crew group; otherwise it is the type's own minimum. Negative values are
     * clamped, so a minimum of -20 gives 0. A null type, or missing preliminary info in the first
     * mode, also gives 0.
     */
    private double calculateCost(CrewType crewType) {
        double hierarchyCost = 0;

        if (crewType != null) {
            // Auction counts here only when both the crew type and the client allow auction
            // orders.
            if (OrderManager2.getInstance().isActualCost() || canUseAuctionOrders(crewType)) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    OrderPreliminaryInfo.Cost usefulCost = preliminaryInfo.getCostForCrewGroup(crewType);
                    return Math.max(usefulCost.getCost(), 0);
                }
            } else {
                return Math.max(crewType.getMinCost(), 0);
            }
        }

        return hierarchyCost;
    }

    public void selectCrewType(CrewType crewType, boolean combinedOrders) {
        if (crewType != null) {
            // Runs before the toggle check, so the manager's combined flag changes even when the
            // tap ends up doing nothing. A type without combined orders always stores false.
            CrewTypeManager.getInstance().setCombined(combinedOrders && crewType.isUseCombinedOrders());
            // Toggle-off case: same id as the last selection, a normal, bus or delivery type, and
            // the same plain or combined mode. For example, two plain taps on one normal type
            // select it and then clear it, while a plain tap followed by a combined tap does not
            // toggle it off.
            if ((selectedCrewType != null)
                    && (selectedCrewType.getCrewTypeId().equals(crewType.getCrewTypeId()))
                    && (crewType.isNormalOrBusType() || crewType.isDeliveryType())
                    && (selectedCombined == combinedOrders)) {
                // The selection is cleared only inside this check, so without a listener the row
                // stays selected.
                if (listener != null) {
                    listener.onCrewTypeUnselected(crewType);
                    selectedCrewType = null;
                    selectedCombined = combinedOrders;
                }
            } else if ((selectedCrewType == null)
                    || (!selectedCrewType.equals(crewType))
                    || crewType.isSuperGroup()
                    || (selectedCrewType.equals(crewType) && selectedCombined != combinedOrders)) {
                selectedCrewType = crewType;
                selectedCombined = combinedOrders;
                if (listener != null) {
                    // The listener sees a reset first and then the newly selected type.
                    listener.onSelectionReset();
                    listener.onCrewTypeSelected(crewType);
                }
            }
        }
    }

    public boolean ignoreDestinationFlag() {
        return ignoreDestination;
    }

    public boolean isCombinedEnabled() {
        return combinedEnabled;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List getItems() {
        return items;
    }

    /**
     * Both the crew type and the client must allow auction orders; a null crew type or missing
     * client info gives false.
     */
    private boolean canUseAuctionOrders(CrewType crewType) {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return (crewType != null) && crewType.canUseAuctionOrders() && (clientInfo != null) && clientInfo.canUseAuctionOrders();
    }

    /**
     * Id of the current selection as getCurrentCrewType resolves it (route, JaldaTo or manager),
     * or 0 when there is none. bindPrice compares it with a row's id to find the manually priced
     * selection.
     */
    private int getSelectedCrewTypeId() {
        final CrewType selectedCrewType = getCurrentCrewType();
        return selectedCrewType != null ? selectedCrewType.getCrewTypeId() : 0;
    }

    /**
     * Wraps a route as a fake BUSES crew type whose id is the route id cast to int and whose name
     * is the route name. A null route yields a FakeCrewType instead.
     */
    public CrewType crewTypeFromRoute(Route route) {
        if (route != null) {
            CrewType crewType = new CrewType();
            crewType.setCrewTypeId((int) route.getId());
            crewType.setName(route.getName());
            crewType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
            crewType.setFake(true);
            return crewType;
        } else {
            return new FakeCrewType();
        }
    }

    /**
     * Refilled from the preliminary info's cost items each time bindPrice has that info. The list
     * is shared by all holders.
     */
    private final List costItems = new ArrayList<>();

    /**
     * Holds one row's views and does all the binding. As an inner class it reads and writes the
     * adapter's items, selection and cost fields directly.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View border;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        private final View selector;
        private final View clickable;
        private final ImageView combinedIncImage;
        private final TextView combinedTypeName;
        private final TextView combinedMinPrice;
        private final TextView combinedPriceWithDiscount;
        private final View combinedBorder;
        private final View combinedClickable;
        private final View combinedSelector;
        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;

        /**
         * Placeholder animators created by showPlaceholders and cancelled and cleared by
         * hidePlaceholders; a non-empty list means this holder's placeholders are showing.
         */
        private final List animators = new ArrayList<>();

        public CrewTypeViewHolder(View itemView) {
            super(itemView);
            // Lookups return null for ids a layout lacks. crewImage, incImage, typeName, minPrice,
            // border, priceWithDiscount and clickable are used without checks, so every row layout
            // needs them, and the three placeholders are needed whenever placeholders are shown.
            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            border = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            selector = itemView.findViewById(R.id.selector_view);
            clickable = itemView.findViewById(R.id.clickable);
            combinedIncImage = itemView.findViewById(R.id.combined_inc_image_view);
            combinedTypeName = itemView.findViewById(R.id.combined_type_name);
            combinedMinPrice = itemView.findViewById(R.id.combined_min_price);
            combinedPriceWithDiscount = itemView.findViewById(R.id.combined_price_with_discount);
            combinedBorder = itemView.findViewById(R.id.combined_border_view);
            combinedClickable = itemView.findViewById(R.id.combined_clickable);
            combinedSelector = itemView.findViewById(R.id.combined_selector_view);
            minPricePlaceholder = itemView.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = itemView.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = itemView.findViewById(R.id.crew_image_placeholder);
        }

        /**
         * One interpolator per holder, shared by fadeIn and fadeOut.
         */
        private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        private void onItemClick(View view) {
            // The position is read at click time. It is -1 (NO_POSITION) while the row is being
            // removed or before layout, and the bounds check drops such clicks as well as any
            // position past a list that has shrunk.
            final int position = getAdapterPosition();
            if ((position >= 0) && (position < items.size())) {
                // A tap on the plain area selects in plain mode.
                selectCrewType((CrewType) items.get(position), false);
            }
        }

        private void onCombinedItemClick(View view) {
            final int position = getAdapterPosition();
            if ((position >= 0) && (position < items.size())) {
                // A tap on the combined area selects the same type in combined mode.
                selectCrewType((CrewType) items.get(position), true);
            }
        }

        /**
         * Has a side effect. When the current selection, or the top of its super group chain, is
         * not in items, the first item is used as the selection and may be written to
         * CrewTypeManager.
         */
        private boolean isSelected(CrewType crewType) {
            CrewType selectedCrewType = getCurrentCrewType();

            if (!isInSelectedGroup(selectedCrewType)) {
                final CrewType preferredCrewType = getPreferredCrewType();
                if (preferredCrewType != null) {
                    // The first item is stored in the manager only when its kind fits the mode: a
                    // fake type in route mode, a real one otherwise. For example, in route mode a
                    // real first item is used for this check but is not saved.
                    if (RouteManager.getInstance().isRouteTransportMode() && preferredCrewType.isFake()) {
                        CrewTypeManager.getInstance().setSelectedCrewType(preferredCrewType);
                    } else if (!RouteManager.getInstance().isRouteTransportMode() && !preferredCrewType.isFake()) {
                        CrewTypeManager.getInstance().setSelectedCrewType(preferredCrewType);
                    }
                    selectedCrewType = preferredCrewType;
                }
            }

            // A super group row counts as selected when it is the super group of the selection,
            // matched by name. If the selection has no super group, the row counts as selected
            // when the selection is the row itself.
            if (crewType.isSuperGroup()) {
                final Translatable superCrewType = CrewTypeManager.getInstance().getSuperGroup(selectedCrewType);
                return (superCrewType != null && crewType.getName().equals(superCrewType.getName())) ||
                        (superCrewType == null && selectedCrewType != null && selectedCrewType.equals(crewType));
            }
            // Other rows match on crew type id; a null selection means no row is selected.
            return selectedCrewType != null && crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId());
        }

        /**
         * Climbs the super group chain recursively until it reaches a type that is in no super
         * group, then checks that this type is in items. A null anywhere on the chain gives false.
         */
        private boolean isInSelectedGroup(CrewType selectedCrewType) {
            if (selectedCrewType != null) {
                if (selectedCrewType.isInSuperGroup()) {
                    return isInSelectedGroup(CrewTypeManager.getInstance().getSuperGroup(selectedCrewType));
                } else {
                    return items != null && items.contains(selectedCrewType);
                }
            } else {
                return false;
            }
        }

        /**
         * Decides whether a row gets the increased-tariff badge. Only NORMAL and SUPER_GROUP types
         * qualify, and preliminary info must exist.
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if ((crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                    && (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                return false;
            }

            OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }

            // With no current selection, a super group row skips this block and is judged by its
            // own cost group below.
            if (crewType.isSuperGroup()) {
                CrewType selectedCrewType = getCurrentCrewType();
                if (selectedCrewType != null) {
                    if ((selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                            && (selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                        return false;
                    }

                    final CrewType superCrewType = CrewTypeManager.getInstance().getSuperGroup(selectedCrewType);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(selectedCrewType);
                        // A super group row takes its answer from the selection. For example, if
                        // type A sits under super group S and A's cost group is INCREASED, row S
                        // returns true and every other super group row returns false.
                        return superCrewType.equals(crewType) && costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    } else {
                        return false;
                    }
                }
            }

            // Auction crew types never get a tariff badge from this test.
            if (OrderManager2.getInstance().isAuctionCrewType(crewType)) {
                return false;
            }

            OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(crewType);
            return costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Mirror of isIncreasedTariff that tests for REDUCED. bindCrewType and the price color in
         * bindPrice check both, so changes to the eligibility rules belong in both methods.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if ((crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                    && (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                return false;
            }

            OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }

            if (crewType.isSuperGroup()) {
                CrewType selectedCrewType = getCurrentCrewType();
                if (selectedCrewType != null) {
                    if ((selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                            && (selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                        return false;
                    }

                    final CrewType superCrewType = CrewTypeManager.getInstance().getSuperGroup(selectedCrewType);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(selectedCrewType);
                        return superCrewType.equals(crewType) && costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    } else {
                        return false;
                    }
                }
            }

            if (OrderManager2.getInstance().isAuctionCrewType(crewType)) {
                return false;
            }

            OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(crewType);
            return costForCrewGroup.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * The prize comes from a single flag on the preliminary info, not from the row, so every
         * eligible row shows it at once. Bus types, and types other than NORMAL and SUPER_GROUP,
         * are excluded.
         */
        private boolean isPrize(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if ((crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                    && (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                return false;
            }

            if (crewType.isBusType()) {
                return false;
            }

            OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
            // A super group row whose selection is a bus, delivery, partner or frame partner type
            // never gets the prize. Otherwise only the selection's super group gets it, and the
            // info must exist.
            if (crewType.isSuperGroup()) {
                CrewType selectedCrewType = getCurrentCrewType();
                if (selectedCrewType != null) {
                    if ((selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.BUSES)
                            || (selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY)
                            || (selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER)
                            || (selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER)) {
                        return false;
                    }

                    final CrewType superCrewType = CrewTypeManager.getInstance().getSuperGroup(selectedCrewType);
                    return superCrewType != null && superCrewType.equals(crewType) && info != null && info.isPrize();

                }
            }

            // Ordinary rows, and super group rows with no selection, reach this point.
            if (info == null) {
                return false;
            }

            return info.isPrize();
        }

        /**
         * True when the prize is the only reason to highlight the row, so bindPrice can still
         * accent the price when no tariff change applies.
         */
        private boolean isPrizeOnly(CrewType crewType) {
            return isPrize(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        /**
         * Runs on every bind and replaces any earlier listeners; the lambdas read the position
         * when clicked.
         */
        private void setClickListeners() {
            clickable.setOnClickListener(view -> onItemClick(view));
            // Plain layouts may lack the combined tap area.
            if (combinedClickable != null) {
                combinedClickable.setOnClickListener(view -> onCombinedItemClick(view));
            }
        }

        /**
         * Order matters. bindPrice ends by showing or hiding placeholders after bindCrewType has
         * set the badge visibility, and updateCombinedViews may rewrite the adapter's
         * selectedCrewType. A null crew type only gets click listeners.
         */
        void bind(CrewType crewType) {
            setClickListeners();

            if (crewType != null) {
                bindCrewType(crewType);
                bindPrice(crewType);
                updateCombinedViews(crewType);
                updateAlpha(crewType);
            }
        }

        /**
         * Empty text hides the view with INVISIBLE, which keeps its space in the layout.
         */
        private void setPriceWithDiscountText(String text) {
            if (text == null || text.isEmpty()) {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            } else {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shown text is struck through as an old price; empty text hides the view and drops the
         * strike-through flag.
         */
        private void setCombinedPriceText(String text) {
            if (combinedPriceWithDiscount != null) {
                if (text == null || text.isEmpty()) {
                    combinedPriceWithDiscount.setText(null);
                    combinedPriceWithDiscount.setVisibility(View.INVISIBLE);

                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    combinedPriceWithDiscount.setText(text);
                    combinedPriceWithDiscount.setVisibility(View.VISIBLE);

                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }

        private void bindCrewType(CrewType crewType) {
            if (crewType != null) {
                final OrderManager2 orderManager = OrderManager2.getInstance();

                // Sets the strike-through on the old-price view on every bind, because
                // setPriceWithDiscountText changes only its text and visibility.
                strikeThroughPrice();

                CrewType realCrewType = null;
                // A super group row shows the name of the current selection when that selection
                // belongs to the group, and "---" otherwise, including when there is no selection
                // or it has no super group. realCrewType keeps that selection for the auction
                // check.
                if (crewType.isSuperGroup()) {
                    final Translatable superType = getSuperGroupType();
                    if (superType != null) {
                        if (superType.getName().equals(crewType.getName())) {
                            realCrewType = getCurrentCrewType();
                            if (realCrewType != null) {
                                typeName.setText(realCrewType.getName());
                            } else {
                                typeName.setText(crewType.getName());
                            }
                        } else {
                            typeName.setText("---");
                        }
                    } else {
                        typeName.setText("---");
                    }
                } else {
                    typeName.setText(crewType.getName());
                }

                bindIcon(crewType);

                boolean showPrize = isPrize(crewType);
                // Auction is judged on the selection shown in a super group row, and otherwise on
                // the row itself.
                boolean showAuction = orderManager.isAuctionCrewType(realCrewType != null ? realCrewType : crewType);
                boolean showIncreasedTariff = isIncreasedTariff(crewType);
                boolean showReducedTariff = isReducedTariff(crewType);
                boolean showRoute = RouteManager.getInstance().isRouteTransportMode();

                // Only one badge fits, in this priority: auction, then prize, then increased, then
                // reduced, then route mode. When none applies, the image is cleared.
                if (showAuction) {
                    Drawable auction = BitmapUtils.getDrawable(context, R.drawable.ic_auction);
                    incImage.setImageDrawable(auction);
                } else if (showPrize) {
                    Drawable prize = BitmapUtils.getDrawable(context, R.drawable.ic_tariff_prize);
                    incImage.setImageDrawable(prize);
                } else if (showIncreasedTariff) {
                    Drawable increased = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_increased);
                    incImage.setImageDrawable(increased);
                } else if (showReducedTariff) {
                    Drawable reduced = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_decreased);
                    incImage.setImageDrawable(reduced);
                } else if (showRoute) {
                    Drawable route = BitmapUtils.getDrawable(context, R.drawable.ic_route_transport);
                    incImage.setImageDrawable(route);
                } else {
                    incImage.setImageDrawable(null);
                }

                // Built from the same five flags, so the badge is visible exactly when one of them
                // was set above; hidePlaceholders may later force it visible.
                final int inVisibility = (showIncreasedTariff || showReducedTariff || showAuction || showPrize || showRoute) ? View.VISIBLE : View.INVISIBLE;

                incImage.setVisibility(inVisibility);

                // Combined layouts show a combined label and icon for types that allow combined
                // orders; for other types these views collapse with GONE.
                if (combinedIncImage != null) {
                    if (crewType.isUseCombinedOrders()) {
                        if (combinedTypeName != null) {
                            combinedTypeName.setText(R.string.combined_crew_type_name);
                        }
                        Drawable combined = BitmapUtils.getDrawable(context, R.drawable.ic_combined);
                        combinedIncImage.setImageDrawable(combined);
                        combinedIncImage.setVisibility(View.VISIBLE);
                    } else {
                        if (combinedTypeName != null) {
                            combinedTypeName.setText(null);
                        }
                        combinedIncImage.setImageDrawable(null);
                        combinedIncImage.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void bindIcon(CrewType crewType) {
            if (crewType != null) {
                final CrewType selectedCrewType = getCurrentCrewType();

                // In group or bus icon mode, bus types get image 12. A non-normal row whose super
                // group list holds the selection shows the selection's icon. Otherwise the first
                // type in its super group list supplies the icon. Each of these cases returns
                // before the margin step.
                if (OrderManager2.getInstance().useGroupIcons() || OrderManager2.getInstance().useBusIcons()) {
                    List<CrewType> superGroupList = CrewTypeManager.getInstance().getSuperGroupTypes(crewType);

                    if (crewType.isBusType()) {
                        crewImage.setImageBitmap(CrewType.get3DImage(12));
                        return;
                    } else if (selectedCrewType != null && !crewType.isNormalOrBusType() && !superGroupList.isEmpty() && superGroupList.contains(selectedCrewType)) {
                        crewImage.setImageBitmap(CrewType.get3DImage(selectedCrewType.getCrewMapIconId()));
                        return;
                    } else if (!superGroupList.isEmpty() && superGroupList.get(0) != null) {
                        if (superGroupList.get(0).isBusType()) {
                            crewImage.setImageBitmap(CrewType.get3DImage(12));
                            return;
                        }
                        crewImage.setImageBitmap(CrewType.get3DImage(superGroupList.get(0).getCrewMapIconId()));
                        return;
                    }
                }


                // Reached when no group icon applied. JaldaTo rows get the small_margin bottom
                // margin and others get crew_type_icon_margin, or 0 without a context. The layout
                // params must be MarginLayoutParams.
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) crewImage.getLayoutParams();
                if (crewType.isJaldaTo()) {
                    margin.bottomMargin = (int) (context != null ? context.getResources().getDimension(R.dimen.small_margin) : 0);
                } else {
                    margin.bottomMargin = (int) (context != null ? context.getResources().getDimension(R.dimen.crew_type_icon_margin) : 0);
                }
                crewImage.setLayoutParams(margin);

                // In bus icon mode bus types share image 12; without that mode they use their own
                // map icon id.
                if (OrderManager2.getInstance().useBusIcons()) {
                    if (crewType.isBusType()) {
                        crewImage.setImageBitmap(CrewType.get3DImage(12));
                    } else {
                        crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                    }
                } else {
                    crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                }
            }
        }

        private void updateAlpha(CrewType crewType) {
            // Selected rows are fully opaque and others are drawn at 0.35. This calls isSelected,
            // which can update the manager's selection.
            final float alpha = isSelected(crewType) ? 1f : 0.35f;

            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            border.setAlpha(alpha);

            if (combinedIncImage != null) combinedIncImage.setAlpha(alpha);
            if (combinedTypeName != null) combinedTypeName.setAlpha(alpha);
            if (combinedMinPrice != null) combinedMinPrice.setAlpha(alpha);
            if (combinedPriceWithDiscount != null) combinedPriceWithDiscount.setAlpha(alpha);
            if (combinedBorder != null) combinedBorder.setAlpha(alpha);
        }

        /**
         * Writes the price fields. Bus, partner and id -100 rows get no price. Without a ready,
         * visible estimate, the row shows its minimum from calculateCost. Otherwise it shows
         * either an estimate, with "~" for approximate values and an optional discounted pair, or
         * a "from" minimum. It ends by setting the price color and the placeholders.
         */
        private void bindPrice(CrewType crewType) {
            if ((crewType != null) && crewType.isBusType()) {
                minPrice.setText(null);
                if (combinedMinPrice != null) {
                    combinedMinPrice.setText(null);
                }
                setPriceWithDiscountText(null);
                return;
            } else if ((crewType != null) && crewType.needToShowEstimate()) {
                // Hidden by default, and shown with the row's name only for a super group row
                // while something is selected.
                if (superTypeName != null) superTypeName.setVisibility(View.GONE);

                final CrewType selectedCrewType = getCurrentCrewType();
                if (selectedCrewType != null && crewType.isSuperGroup()) {
                    if (superTypeName != null) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(crewType.getName());
                    }
                }

                final OrderManager2 orderManager = OrderManager2.getInstance();
                // Rows with id -100 get no price.
                if (crewType.getCrewTypeId().intValue() == -100) {
                    minPrice.setText(null);
                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }
                    setPriceWithDiscountText(null);
                    return;
                } else if (crewType.isPartnerType()) {
                    minPrice.setText(null);
                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }
                    setPriceWithDiscountText(null);
                    return;
                } else {
                    PaymentManager paymentManager = PaymentManager.getInstance();
                    final OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
                    // Fallback for when there is no usable estimate: the preliminary info is
                    // missing, the cost is not ready, or the estimate is hidden.
                    if ((preliminaryInfo == null) || (!orderManager.isPreliminaryCostReady()) || orderManager.isEstimateHidden()) {
                        // Still records the cost items and the auction cost when the info has a
                        // cost item, so getMinCostValue stays current.
                        if (preliminaryInfo != null && preliminaryInfo.getCostItem() != null) {
                            costItems.clear();
                            costItems.addAll(preliminaryInfo.getCostItems());
                            prelimCost = 0;
                            minCostValue = paymentManager.getAuctionCost();
                        }

                        // Fixed-cost types, and auction-priced types under auction payment, skip
                        // the fallback and continue to the estimate logic below. Every other type
                        // shows the calculateCost value and returns. For example, a minimum of 150
                        // without amount format fills the "from" format with the formatted 150,
                        // while a cost of 0 clears the price.
                        if (!orderManager.isFixedCost(crewType)
                                && (!orderManager.hasAuctionCost(crewType) || !paymentManager.isAuction())) {
                            final double cost = calculateCost(crewType);
                            if (cost > 0) {
                                if (orderManager.useAmountFormat()) {
                                    String costValue = paymentManager.formatAmount(cost);
                                    minPrice.setText(costValue);
                                } else {
                                    minPrice.setText(String.format(minimalCostFormat, paymentManager.formatPriceLabel(cost)));
                                }
                            } else {
                                minPrice.setText(null);
                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(null);
                                }
                            }
                            // This early return skips the tariff color and placeholder steps at
                            // the end.
                            setPriceWithDiscountText(null);
                            return;
                        }
                    }
                    // Fake types take their estimate-final flag from the order manager before it
                    // is read below.
                    if (crewType instanceof FakeCrewType) {
                        crewType.setEstimateIsFinal(orderManager.isEstimateFinal());
                    }
                    // Super group rows are priced with the manager's selection; other rows are
                    // priced with themselves.
                    CrewType crewTypeForCalculation = crewType;
                    if (preliminaryInfo != null) {
                        costItems.clear();
                        costItems.addAll(preliminaryInfo.getCostItems());
                        prelimCost = 0;
                        minCostValue = paymentManager.getAuctionCost();

                        // A super group row shows a price only for its selection's own super
                        // group, and only when that selection shows estimates. Other super group
                        // rows get cleared prices and return early.
                        if (crewType.isSuperGroup()) {
                            final CrewType selectedCT = CrewTypeManager.getInstance().getSelectedCrewType();
                            if (selectedCT != null) {
                                if (!selectedCT.needToShowEstimate()) {
                                    minPrice.setText(null);
                                    return;
                                }
                                final Translatable superType = CrewTypeManager.getInstance().getSuperGroup(selectedCT);
                                if (superType == null || !crewType.getName().equals(superType.getName())) {
                                    minPrice.setText(null);
                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(null);
                                    }
                                    return;
                                }
                                crewTypeForCalculation = selectedCT;
                            }
                        }

                        // The auction price and auction flag come from the type used for
                        // calculation. Auction needs both the payment mode and permission from the
                        // crew type and the client.
                        final double autoCost = paymentManager.getAuctionCost(crewTypeForCalculation);
                        final boolean auction = paymentManager.isAuction(crewTypeForCalculation) && isAuctionAvailable(crewTypeForCalculation);
                        final OrderPreliminaryInfo.Cost costForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewTypeForCalculation);

                        // The combined cost stays 0 for types without combined orders.
                        double combinedOrderCost = 0;
                        if (crewTypeForCalculation.isUseCombinedOrders()) {
                            combinedOrderCost = costForCrewGroup.getCombinedOrderCost();
                        }

                        // Estimate path: the preliminary cost for the crew group, adjusted for
                        // auction crew types under auction payment.
                        if (needsEstimate(crewTypeForCalculation)) {
                            double costValue = costForCrewGroup.getCost();

                            if (orderManager.isAuctionCrewType(crewTypeForCalculation) && paymentManager.isAuction()) {
                                costValue = orderManager.adjustCost(costValue, crewTypeForCalculation);
                            }

                            // The "~" prefix marks an approximate cost. It is dropped for final
                            // estimates, final costs, auction types under auction payment and
                            // non-positive costs. For example, a cost of 320 that is not final
                            // shows "~" followed by the formatted 320.
                            final String approximateTitle = crewTypeForCalculation.isEstimateIsFinal()
                                    || orderManager.isFinalCost(crewTypeForCalculation)
                                    || orderManager.isAuctionCrewType(crewTypeForCalculation) && paymentManager.isAuction()
                                    || costValue <= 0 ? "" : "~";

                            if (orderManager.useAmountFormat()) {
                                minPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatAmount(costValue)));
                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatAmount(combinedOrderCost)));
                                }
                            } else {
                                // getFinalPriceForCrew may change the price for a discount. When
                                // the result differs and discounts are visible, the discounted
                                // price goes in minPrice and the original goes in the
                                // struck-through field; 400 discounted to 360 shows 360 above a
                                // crossed-out 400.
                                final double approximateCost = paymentManager.getFinalPriceForCrew(costValue, costValue);
                                if (approximateCost != costValue && paymentManager.isDiscountVisible()) {
                                    String priceTitle = paymentManager.formatPriceLabel(costValue);
                                    minPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(approximateCost)));
                                    setPriceWithDiscountText(String.format("%1$s%2$s", approximateTitle, priceTitle));
                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(paymentManager.getFinalPriceForCrew(combinedOrderCost, combinedOrderCost))));
                                        setCombinedPriceText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(combinedOrderCost)));
                                    }
                                } else {
                                    // With no visible discount, an auction with a positive auction
                                    // cost shows that cost, and otherwise the estimate is shown.
                                    double price = costValue;
                                    if (auction && autoCost > 0) {
                                        price = autoCost;
                                    }
                                    minPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(price)));
                                    setPriceWithDiscountText(null);

                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(combinedOrderCost)));
                                        setCombinedPriceText(null);
                                    }
                                }
                            }
                        } else {
                            // Minimum path, used when no estimate is needed.
                            final int selectedTypeId = getSelectedCrewTypeId();
                            double costValue = calculateCost(crewTypeForCalculation);

                            // The cost is adjusted for the manually priced selected type, for
                            // fixed-cost types, and for auction types or auction-priced types
                            // under auction payment.
                            if ((orderManager.isManualCost() && crewTypeForCalculation.getCrewTypeId() == selectedTypeId)
                                    || orderManager.isFixedCost(crewTypeForCalculation)
                                    || (orderManager.isAuctionCrewType(crewTypeForCalculation) && paymentManager.isAuction())
                                    || (orderManager.hasAuctionCost(crewTypeForCalculation) && paymentManager.isAuction())
                            ) {
                                costValue = orderManager.adjustCost(costValue, crewTypeForCalculation
                                );
                            }

                            final boolean isActualCost = OrderManager2.getInstance().isActualCost();
                            final boolean hasAuctions = crewTypeForCalculation.canUseAuctionOrders();
                            final boolean estimateIsNeeded = !OrderManager2.getInstance().isEstimateHidden();
                            final double hierarchyCost = costForCrewGroup.getCost();
                            // A price is shown when the minimum is positive, when the preliminary
                            // cost is positive and estimates are visible, or when this type is
                            // under auction payment.
                            if ((costValue > 0 || (hierarchyCost > 0 && estimateIsNeeded))
                                    || paymentManager.isAuction(crewTypeForCalculation)
                                    || paymentManager.isAuction(crewTypeForCalculation)) {
                                if (orderManager.useAmountFormat()) {
                                    // Amount format shows the preliminary cost while estimates are
                                    // visible, and the minimum otherwise, in the "from" format.
                                    minPrice.setText(String.format(minimalCostFormat, paymentManager.formatAmount(estimateIsNeeded ? hierarchyCost : costValue)));
                                    if (combinedMinPrice != null) {
                                        String formattedValue = paymentManager.formatAmount(combinedOrderCost);
                                        combinedMinPrice.setText(String.format("%1$s%2$s", crewTypeForCalculation.isEstimateIsFinal() || combinedOrderCost <= 0 ? "" : "~", formattedValue));
                                    }
                                } else if ((!isActualCost && !hasAuctions)
                                        || orderManager.isManualCost()
                                        || orderManager.isFixedCost(crewTypeForCalculation)) {
                                    if (orderManager.isFinalCost(crewTypeForCalculation) || orderManager.isFixedCost(crewTypeForCalculation)) {
                                        minPrice.setText(paymentManager.formatPriceLabel(costValue));
                                        if (combinedMinPrice != null) {
                                            combinedMinPrice.setText(paymentManager.formatPriceLabel(combinedOrderCost));
                                        }
                                    } else {
                                        minPrice.setText(String.format(minimalCostFormat, paymentManager.formatPriceLabel(costValue)));
                                        if (combinedMinPrice != null) {
                                            combinedMinPrice.setText(String.format(minimalCostFormat, paymentManager.formatPriceLabel(combinedOrderCost)));
                                        }
                                    }
                                } else if (auction && autoCost > 0) {
                                    // An auction with a positive auction cost prints that cost
                                    // bare.
                                    minPrice.setText(paymentManager.formatPriceLabel(autoCost));
                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(paymentManager.formatPriceLabel(combinedOrderCost));
                                    }
                                } else {
                                    // Otherwise the "from" format uses the preliminary cost in
                                    // actual-cost mode or while estimates are visible, and uses
                                    // the minimum only when both are off.
                                    minPrice.setText(String.format(minimalCostFormat,
                                            paymentManager.formatPriceLabel(isActualCost || estimateIsNeeded ? hierarchyCost : costValue)));
                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(String.format(minimalCostFormat, paymentManager.formatPriceLabel(combinedOrderCost)));
                                    }
                                }
                            } else if (crewTypeForCalculation.isUseCombinedOrders() && combinedMinPrice != null) {
                                // There is no main price to show, but combined layouts still get
                                // the combined cost, either as an estimate or as a "from" value.
                                String approximateTitle = crewTypeForCalculation.isEstimateIsFinal() || combinedOrderCost <= 0 ? "" : "~";
                                if (needsEstimate(crewTypeForCalculation)) {
                                    if (orderManager.useAmountFormat()) {
                                        combinedMinPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatAmount(combinedOrderCost)));
                                    } else {
                                        combinedMinPrice.setText(String.format("%1$s%2$s", approximateTitle, paymentManager.formatPriceLabel(combinedOrderCost)));
                                    }
                                } else {
                                    if (orderManager.useAmountFormat()) {
                                        combinedMinPrice.setText(String.format(minimalCostFormat, paymentManager.formatAmount(combinedOrderCost)));
                                    } else {
                                        combinedMinPrice.setText(String.format(minimalCostFormat, paymentManager.formatPriceLabel(combinedOrderCost)));
                                    }
                                }
                            } else {
                                minPrice.setText(null);
                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(null);
                                }
                            }
                        }
                    } else {
                        // Preliminary info is missing here only for fixed-cost or auction-priced
                        // types that passed the fallback check; they get no price.
                        minPrice.setText(null);
                        if (combinedMinPrice != null) {
                            combinedMinPrice.setText(null);
                        }
                    }

                    // The accent color marks a tariff change or a prize, unless the cost is final.
                    // Other rows use black, or the info text color in the dark theme. Without a
                    // context the color is left unchanged.
                    if (!orderManager.isFinalCost(crewTypeForCalculation) && context != null &&
                            (isIncreasedTariff(crewTypeForCalculation)
                                    || isReducedTariff(crewTypeForCalculation) || isPrizeOnly(crewTypeForCalculation))) {
                        minPrice.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    } else if (context != null) {
                        if (!ThemeUtils.isDarkTheme()) {
                            minPrice.setTextColor(ContextCompat.getColor(context, R.color.black));
                        } else {
                            minPrice.setTextColor(ContextCompat.getColor(context, R.color.vtm_info_text_color)
                            );
                        }
                    }
                }
            } else {
                minPrice.setText(null);
                if (combinedMinPrice != null) {
                    combinedMinPrice.setText(null);
                }
                setPriceWithDiscountText(null);
            }

            // Only paths that fall through reach this step. The early returns above leave the
            // placeholder views as the previous bind set them.
            if (ignoreDestination) {
                showPlaceholders();
            } else {
                hidePlaceholders();
            }
        }

        private boolean isAuctionAvailable(CrewType crewType) {
            final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            // Both the client and the crew type must allow auction orders; null for either gives
            // false.
            return clientInfo != null && crewType != null && crewType.canUseAuctionOrders() && clientInfo.canUseAuctionOrders();
        }

        private boolean needsEstimate(CrewType crewType) {
            // Decides whether a row shows an estimate rather than a minimum. It needs cost
            // calculation enabled in the config, a ready preliminary cost, estimates not hidden
            // (unless auction payment or the auction estimate transform applies), a type that is
            // neither partner nor delivery, a destination with a title, and ignoreDestination off.
            boolean showPrelimEstimates = ConfigManager.getInstance().isCostCalculationEnabled();
            if (!showPrelimEstimates) {
                return false;
            }

            final OrderManager2 orderManager = OrderManager2.getInstance();
            if (!orderManager.isPreliminaryCostReady()) {
                return false;
            }
            if (orderManager.isEstimateHidden() && !PaymentManager.getInstance().isAuction() && !orderManager.isAuctionEstimateTransform()) {
                return false;
            }
            if (crewType.isPartnerType() || crewType.isDeliveryType()) {
                return false;
            }

            final boolean isAuctionEstimate = PaymentManager.getInstance().isAuction()
                    || orderManager.isAuctionEstimateTransform();
            final boolean estimateDisabled = !isAuctionEstimate && orderManager.isEstimateHidden();
            // getUncreatedOrder is called without a null check, so an order being built must exist
            // whenever this runs.
            AddressBeforeCreating to = orderManager.getUncreatedOrder().getDestinationAddress();

            // a placeholder address stands in for a missing destination of an auction estimate
            if (isAuctionEstimate && to == null) {
                to = new AddressBeforeCreating();
                to.setTitle("not empty");
            }
            // A destination whose title is empty fails, whether or not the estimate is an auction
            // one.
            return (to != null) && !to.isEmptyTitle() && !estimateDisabled && !ignoreDestination;
        }

        /**
         * When a fade-out ends, the view is set GONE and its alpha restored to 1. A cancelled fade
         * leaves the view visible at whatever alpha it had reached.
         */
        private Animator.AnimatorListener createHideListener(final View view) {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        }

        /**
         * For an unselected row, the selector is returned, followed by the combined selector when
         * the layout has one.
         */
        private List getViewsToAnimate(CrewType crewType) {
            List views = new ArrayList();

            if (!isSelected(crewType)) {
                views.add(selector);
                if (combinedSelector != null) {
                    views.add(combinedSelector);
                }
            } else if (isCombinedVisible(crewType)) {
                views.add(selector);
            } else {
                views.add(combinedSelector);
            }

            return views;
        }

        private boolean isCombinedVisible(CrewType crewType) {
            // Needs the row selected, a type that allows combined orders, the manager's combined
            // flag and a combined selector in the layout. Each isSelected call here can update the
            // manager's selection.
            if (!isSelected(crewType)) {
                return false;
            }

            if (crewType != null && crewType.isUseCombinedOrders()) {
                final boolean requestForBoth = CrewTypeManager.getInstance().isCombined();
                return requestForBoth && combinedSelector != null;
            } else {
                return false;
            }
        }

        private View getPrimaryView(CrewType crewType) {
            // An unselected row has no selector to highlight, so null is returned and fadeIn
            // ignores it.
            if (!isSelected(crewType)) {
                return null;
            }

            if (isCombinedVisible(crewType)) {
                return combinedSelector;
            } else {
                return selector;
            }
        }

        private void fadeIn(View viewToAnimate) {
            // Views that are already visible are skipped, so rebinding a selected row does not
            // restart its fade. Otherwise the fade starts at alpha 0 and reaches 1 over 200 ms.
            if ((viewToAnimate != null) && (viewToAnimate.getVisibility() != View.VISIBLE)) {
                viewToAnimate.setAlpha(0f);
                viewToAnimate.setVisibility(View.VISIBLE);
                viewToAnimate.clearAnimation();
                viewToAnimate.animate().alpha(1f).setInterpolator(interpolator).setDuration(200).start();
            }
        }

        private void fadeOut(View viewToAnimate) {
            // Only visible views fade out; the hide listener sets them GONE when the 200 ms fade
            // ends.
            if ((viewToAnimate != null) && (viewToAnimate.getVisibility() == View.VISIBLE)) {
                viewToAnimate.clearAnimation();
                viewToAnimate.animate().alpha(0f).setInterpolator(interpolator).setListener(createHideListener(viewToAnimate)).setDuration(200).start();
            }
        }

        private void showPlaceholders() {
            // Builds placeholder animators for the price, the old price and the icon through
            // AnimationUtils, shows the placeholder views, and hides the real views with INVISIBLE
            // so the row keeps its size.
            animators.add(AnimationUtils.createPlaceholderAnimator(context, AnimationUtils.preparePlaceholder(minPricePlaceholder), R.color.placeholder_color));
            animators.add(AnimationUtils.createPlaceholderAnimator(context, AnimationUtils.preparePlaceholder(priceWithDiscountPlaceholder), R.color.placeholder_color));
            animators.add(AnimationUtils.createPlaceholderAnimator(context, AnimationUtils.preparePlaceholder(crewImagePlaceholder), R.color.placeholder_color));

            minPricePlaceholder.setVisibility(View.VISIBLE);
            priceWithDiscountPlaceholder.setVisibility(View.VISIBLE);
            crewImagePlaceholder.setVisibility(View.VISIBLE);

            minPrice.setVisibility(View.INVISIBLE);
            priceWithDiscount.setVisibility(View.INVISIBLE);
            incImage.setVisibility(View.INVISIBLE);
            placeholdersShown = true;
        }

        private void hidePlaceholders() {
            // Returns at once when this holder has no animators, so binds that never showed
            // placeholders do no work here.
            if (animators.isEmpty()) return;

            for (ValueAnimator decelerate : (List<ValueAnimator>) animators) {
                if (decelerate != null) decelerate.cancel();
            }
            animators.clear();
            minPricePlaceholder.setVisibility(View.GONE);
            priceWithDiscountPlaceholder.setVisibility(View.GONE);
            crewImagePlaceholder.setVisibility(View.GONE);

            // Runs after bindCrewType and setPriceWithDiscountText, so these VISIBLE calls replace
            // the visibility those methods chose earlier in the same bind.
            minPrice.setVisibility(View.VISIBLE);
            priceWithDiscount.setVisibility(View.VISIBLE);
            incImage.setVisibility(View.VISIBLE);
            placeholdersShown = false;
        }

        private CrewType getPreferredCrewType() {
            // Returns the first item, or null for an empty list; isSelected uses it when the
            // selection is not in the list.
            if ((items != null) && !items.isEmpty()) {
                return (CrewType) items.get(0);
            } else {
                return null;
            }
        }

        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        private CrewType getSuperGroupType() {
            // Super group of the current selection as getCurrentCrewType resolves it, or null when
            // nothing is selected.
            final CrewType selectedCT = getCurrentCrewType();
            if (selectedCT != null) {
                return CrewTypeManager.getInstance().getSuperGroup(selectedCT);
            }
            return null;
        }

        private void updateCombinedViews(CrewType crewType) {
            // A selected row fades in its selector and becomes the adapter's selectedCrewType, so
            // the next tap on it can toggle it off. An unselected row fades out both of its
            // selectors.
            if (isSelected(crewType)) {
                selectedCrewType = crewType;
                fadeIn(getPrimaryView(crewType));
            } else {
                final List viewsToAnimate = getViewsToAnimate(crewType);
                if (!ArrayUtils.isEmptyList(viewsToAnimate)) {
                    // Unselected rows in combined layouts yield two views and plain layouts one;
                    // fadeOut skips nulls and views that are already hidden.
                    if (viewsToAnimate.size() >= 2) {
                        final View primary = (View) viewsToAnimate.get(0);
                        final View secondary = (View) viewsToAnimate.get(1);
                        fadeOut(primary);
                        fadeOut(secondary);
                    } else if (viewsToAnimate.size() == 1) {
                        fadeOut((View) viewsToAnimate.get(0));
                    }
                }
            }
        }
    }


    /**
     * Value left by the most recent holder that showed or hid its placeholders.
     */
    public boolean isPlaceholdersShown() {
        return placeholdersShown;
    }

    public double getPrelimCost() {
        return prelimCost;
    }

    @Override
    public int getItemCount() {
        // Guards a null list, although setItems never stores one.
        if (items != null) return items.size();
        return 0;
    }

    public void bindItem(final CrewTypeAdapter.CrewTypeViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView keeps it out of the recycled pool
        // while the flag is false and creates fresh holders for other positions instead.
        holder.setIsRecyclable(false);
        // Cast without a check; a null item skips all binding except the click listeners.
        holder.bind((CrewType) items.get(position));
    }


}
