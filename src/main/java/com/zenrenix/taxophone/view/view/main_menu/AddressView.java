/*
 * Renders one address row of an order form: a departure, arrival, stop or suggested-address entry,
 * inside a constraint layout inflated into this view. It keeps no copy of the order. On each
 * refresh it reads the draft order and feature flags from the OrderManager2 and OrderManager
 * singletons, and reads the chosen crew type from CrewTypeManager. A caller sets the row up
 * through the setters (displaying type, arrival index, suggested item, display type, listeners)
 * and then calls onContentReady, which runs a fixed chain of update methods. Those methods set
 * texts, icons, entrance hints, add and delete buttons, widths and constraints. The display type
 * is applied only from onAttachedToWindow. Clicks go to listeners the caller passes in.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.jaldato.JaldaToRepository;
import app.ui.base.OverscrollDisabledLayout;

import text.GeoUtils;

import java.util.List;

import crewtypes.CrewTypeManager;

import app.ui.address.AddressDisplayingType;
import app.ui.address.AddressItem;

import orders.OrderManager;
import orders.OrderManager2;

/**
 * One row view whose content depends on two settings: displayingType, which picks which address
 * and which controls appear, and displayType, which picks how the title is constrained. Child
 * views are looked up once in initViews, and every later method assumes they exist.
 */
public class AddressView extends OverscrollDisabledLayout {
    private View addAddressClickable;
    private ImageView deleteAddressIcon, icon, thereAndBackIcon;
    private ProgressBar progressIcon;
    private TextView entranceLabel, stopsLabel, entranceNumber, subtitle, title, titleHolder, addAddressButton;
    private View departureTitleDivider, entranceVerticalSeparator;

    /**
     * Kind of row shown. While it is null, the update methods that switch on it return at once and
     * leave the inflated defaults in place.
     */
    private AddressDisplayingType displayingType;

    /**
     * Address drawn by SUGGESTED rows. The texts and icon are skipped while it is null.
     */
    private AddressItem suggestedAddress;

    private View addressClickableArea, entranceClickableArea;

    private ConstraintLayout viewGroup;

    /**
     * Position in the order's destination list that ARRIVAL and STOP rows read; 0 is the first
     * destination. It is used as given, with no range check here.
     */
    private int arrivalIndex = 0;

    /**
     * Defaults to USUAL, which constrains the title to the icons barrier; LIST stretches it to the
     * group's end.
     */
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Both constructors inflate and bind the children at once, so the setters are usable right
     * after construction.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    /**
     * The flag is read from the order singleton on every call, so a row reflects changes on its
     * next refresh.
     */
    private boolean isEntranceEnabled() {
        return OrderManager2.getInstance().isEntranceEnabled();
    }

    /**
     * Only the top padding of the add button varies. On API 33 and up (above S_V2) it is
     * nano_margin when reduced, or zero otherwise; on older versions it is really_smallest_margin
     * when reduced, or micro_margin otherwise. getDimension gives pixels, and the int cast
     * truncates them.
     */
    private void updateAddButtonPadding() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (OrderManager.getInstance().isAddButtonPaddingReduced()) {
                addAddressButton.setPadding(0,
                                            (int) getResources().getDimension(R.dimen.nano_margin),
                                            0,
                                            0);
            } else {
                addAddressButton.setPadding(0, 0, 0, 0);
            }
        } else {
            if (OrderManager.getInstance().isAddButtonPaddingReduced()) {
                addAddressButton.setPadding(0,
                                            (int) getResources().getDimension(R.dimen.really_smallest_margin),
                                            0,
                                            0);
            } else {
                addAddressButton.setPadding(0,
                                            (int) getResources().getDimension(R.dimen.micro_margin),
                                            0,
                                            0);
            }
        }
    }

    /**
     * Sets the add button's label and visibility from the draft order, then refreshes the
     * there-and-back icon.
     */
    private void updateStopsCount() {
        // Stops are the destinations beyond the first. Three destinations give 2, and one
        // destination gives 0.
        int stopsCount = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
        ConstraintSet set = new ConstraintSet();
        set.clone(viewGroup);
        set.applyTo(viewGroup);
        requestLayout();
        // With 3 destinations the button reads "2"; with one or none it falls back to the plus
        // sign.
        if ( stopsCount >= 1) {
            addAddressButton.setText(String.valueOf(stopsCount));
        } else {
            addAddressButton.setText("＋");
        }
        // When the lookup at this row's index yields null, both the add button and its clickable
        // overlay are removed, so an empty row offers no way to add a stop.
        AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
        addAddressButton.setVisibility(addressBeforeCreating == null ? GONE : VISIBLE);
        addAddressClickable.setVisibility(addressBeforeCreating == null ? GONE : VISIBLE);
        updateThereAndBackVisibility();
    }

    /**
     * Called from onAttachedToWindow. It rewires the END side of the title and the subtitle, and
     * leaves other constraints as cloned from the current layout.
     */
    private void updateTitleLayout() {
        ConstraintSet set = new ConstraintSet();
        set.clone(viewGroup);

        int offset = (int) getResources().getDimension(R.dimen.small_margin);

        // In a LIST the texts run to the group's end with a small_margin gap. In USUAL they stop
        // at the start of the icons barrier with no gap, leaving room for the trailing buttons.
        if ( displayType == DisplayType.LIST ) {
            set.connect(R.id.address_title,
                  ConstraintSet.END,
                  R.id.address_view_group,
                  ConstraintSet.END,
                  offset);
            set.connect(R.id.address_subtitle,
                  ConstraintSet.END,
                  R.id.address_view_group,
                  ConstraintSet.END,
                  offset);
            set.applyTo(viewGroup);
        } else if ( displayType == DisplayType.USUAL ) {
            set.connect(R.id.address_title,
                  ConstraintSet.END,
                  R.id.icons_barrier,
                  ConstraintSet.START,
                  0);
            set.connect(R.id.address_subtitle,
                  ConstraintSet.END,
                  R.id.icons_barrier,
                  ConstraintSet.START,
                  0);
            set.applyTo(viewGroup);
        }

        requestLayout();
    }

    /**
     * Picks the delete icon's right margin by checking in order: a GONE add button gives
     * medium_margin, else two or more destinations give edit_address_buttons_margin, else
     * delete_address_bnt_margin. It reads the add button's current visibility, so it has to run
     * after updateStopsCount.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        if ( addAddressButton.getVisibility() == View.GONE ) {
            params.rightMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if ( OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2 ) {
            params.rightMargin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            params.rightMargin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        deleteAddressIcon.setLayoutParams(params);
        deleteAddressIcon.requestLayout();
    }

    /**
     * Switches the trailing icon between two styles by destination count. With two or more
     * destinations it shows a tinted edit pin, pushes the delete and add buttons up by
     * normal_margin and moves the there-and-back icon to extra_extra_large_margin. Otherwise it
     * shows the delete selector with zero bottom margins and extra_medium_margin.
     */
    private void updateDeleteButton() {
        if ( OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2 ) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteAddressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                                             R.drawable.ic_pre_screen_position_pin_edit_default,
                                                             R.color.auth_view_toolbar_action_color));
            // Padding is set on all four sides to the same value, so the icon's touch area grows
            // evenly.
            deleteAddressIcon.setPadding(padding, padding, padding, padding);
            int bottomMargin = (int) getResources().getDimension(R.dimen.normal_margin);

            // Changed layout params are set back and followed by requestLayout so the new margin
            // is measured on the next pass.
            MarginLayoutParams deleteButtonLP = (MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteButtonLP.bottomMargin = bottomMargin;
            deleteAddressIcon.setLayoutParams(deleteButtonLP);
            deleteAddressIcon.requestLayout();

            MarginLayoutParams addButtonLP = (MarginLayoutParams) addAddressButton.getLayoutParams();
            addButtonLP.bottomMargin = bottomMargin;
            addAddressButton.setLayoutParams(addButtonLP);
            addAddressButton.requestLayout();

            MarginLayoutParams thereAndBackIconLP = (MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            thereAndBackIconLP.setMarginEnd((int) getResources().getDimension(R.dimen.extra_extra_large_margin));
            thereAndBackIcon.setLayoutParams(thereAndBackIconLP);
            thereAndBackIcon.requestLayout();
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(padding, padding, padding, padding);

            MarginLayoutParams deleteButtonLP = (MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteButtonLP.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(deleteButtonLP);
            deleteAddressIcon.requestLayout();

            MarginLayoutParams addButtonLP = (MarginLayoutParams) addAddressButton.getLayoutParams();
            addButtonLP.bottomMargin = 0;
            addAddressButton.setLayoutParams(addButtonLP);
            addAddressButton.requestLayout();

            MarginLayoutParams thereAndBackIconLP = (MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            thereAndBackIconLP.setMarginEnd((int) getResources().getDimension(R.dimen.extra_medium_margin));
            thereAndBackIcon.setLayoutParams(thereAndBackIconLP);
            thereAndBackIcon.requestLayout();
        }
        // Only destinations after the first show this icon; the row at index 0 keeps it invisible,
        // which still reserves its space.
        if ( arrivalIndex == 0 ) {
            if ( OrderManager2.getInstance().getUncreatedOrder().getDestinationAddress() != null ) {
                deleteAddressIcon.setVisibility(INVISIBLE);
            } else {
                deleteAddressIcon.setVisibility(INVISIBLE);
            }
        } else {
            deleteAddressIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Called only from onAttachedToWindow. The null check covers a view that has no layout params
     * yet. USUAL rows indent the icon by octa_2_margin, and LIST rows by small_margin.
     */
    private void updateIconMargin() {
        MarginLayoutParams params = (MarginLayoutParams) icon.getLayoutParams();
        if ( params != null ) {
            if ( displayType == DisplayType.USUAL ) {
                params.setMarginStart((int) getResources().getDimension(R.dimen.octa_2_margin));
            } else {
                params.setMarginStart((int) getResources().getDimension(R.dimen.small_margin));
            }
            icon.setLayoutParams(params);
            icon.requestLayout();
        }
    }

    /**
     * Decides whether a row gets add-stop controls. ARRIVAL and STOP rows get them only while the
     * add feature is on.
     */
    private void updateAddButtonsVisibility() {
        if ( displayingType == null ) {
            return;
        }
        switch (displayingType) {
            case ARRIVAL:
            case STOP:
                // Order inside this branch: updateStopsCount sets the add button's visibility,
                // which updateDeleteButtonMargin then reads to choose a margin.
                if ( OrderManager2.getInstance().isAddButtonEnabled() ) {
                    updateStopsCount();
                    updateDeleteButton();
                    updateDeleteButtonMargin();
                    updateThereAndBackVisibility();
                } else {
                    // The text is cleared as well as hidden, and the early return skips the
                    // padding update because the button is gone anyway.
                    addAddressButton.setText(null);
                    addAddressButton.setVisibility(GONE);
                    addAddressClickable.setVisibility(GONE);
                    thereAndBackIcon.setVisibility(GONE);
                    return;
                }
                break;
            // Departure and suggested rows never show the add or there-and-back controls.
            case DEPARTURE:
            case SUGGESTED:
                addAddressButton.setVisibility(GONE);
                addAddressClickable.setVisibility(GONE);
                thereAndBackIcon.setVisibility(GONE);
                break;
        }
        updateAddButtonPadding();
    }

    /**
     * Fills the title views by one rule repeated for each row kind. A favorite shows its name, or
     * its title if the name is empty. Any address with a subtitle uses the separate title and
     * subtitle views. Without a subtitle, titleHolder shows a single line and the pair is hidden.
     * With no usable address, a secondary-colored placeholder label is shown.
     */
    private void updateTexts() {
        if ( displayingType == null ) {
            return;
        }
        switch (displayingType) {
            case DEPARTURE: {
                // The departure comes from the manager, not from the arrival index, so every
                // DEPARTURE row shows the same address.
                AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
                String displayTitle = departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle()) ?
                        departureAddress.getTitle() :
                        getDepartureString();

                // A null address or an empty title both count as "no address", which leads to the
                // placeholder branch at the end.
                if ( departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle()) ) {
                    if (departureAddress.isFavorite()) {
                        String favoriteTitle = !TextUtils.isEmpty(departureAddress.getName()) ? departureAddress.getName() : departureAddress.getTitle();
                        String favoriteSubtitle = departureAddress.getSubtitleForFavorite();
                        // A favorite with no subtitle collapses into the single-line holder; the
                        // pair is set INVISIBLE rather than GONE, so it keeps its space in the
                        // layout.
                        if (TextUtils.isEmpty(favoriteSubtitle)) {
                            title.setText(null);
                            subtitle.setText(null);
                            title.setVisibility(INVISIBLE);
                            subtitle.setVisibility(INVISIBLE);
                            titleHolder.setText(favoriteTitle);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                            R.color.primary_text_color));
                        } else {
                            titleHolder.setText(null);
                            titleHolder.setVisibility(INVISIBLE);
                            title.setText(favoriteTitle);
                            title.setVisibility(VISIBLE);
                            subtitle.setText(favoriteSubtitle);
                            subtitle.setVisibility(VISIBLE);
                        }
                    } else {
                        // Wrapping the address in an AddressItem lets an address with only
                        // coordinates get a readable title from resources before it is shown.
                        AddressItem item = new AddressItem(departureAddress);

                        if ( item.hasOnlyCoordinates() ) {
                            item.setCoordinatesTitle(getResources().getString(R.string.address_view_only_coordinates));
                        }

                        if (!TextUtils.isEmpty(item.getSubtitle())) {
                            titleHolder.setVisibility(GONE);
                            titleHolder.setText(null);
                            title.setText(item.getTitle());
                            subtitle.setText(item.getSubtitle());
                            title.setVisibility(VISIBLE);
                            subtitle.setVisibility(VISIBLE);
                            title.setTextColor(ContextCompat.getColor(getContext(),
                                                                      R.color.primary_text_color));
                        } else {
                            title.setText(null);
                            subtitle.setText(null);
                            title.setVisibility(INVISIBLE);
                            subtitle.setVisibility(INVISIBLE);

                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setText(item.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                            R.color.primary_text_color));
                            // The layout request is posted to the holder's queue, so it runs after
                            // the current pass and once the new text is set.
                            titleHolder.post(this::requestDepartureTitleLayout);
                        }
                    }
                } else {
                    // Placeholder text is either the delivery or the departure label, picked by
                    // getDepartureString, and drawn in the secondary color to mark it as empty.
                    titleHolder.setText(displayTitle);
                    titleHolder.setVisibility(VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                    R.color.secondary_text_color));
                    titleHolder.post(this::requestDepartureFallbackLayout);
                    title.setText(null);
                    subtitle.setText(null);
                    title.setVisibility(INVISIBLE);
                    subtitle.setVisibility(INVISIBLE);
                }
                break;
            }
            case STOP:
            case ARRIVAL: {
                // ARRIVAL and STOP rows share this branch and differ only by which destination
                // index they read.
                AddressBeforeCreating arrivalAddress = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
                // When no destination title exists, the placeholder is the fixed arrival label,
                // whatever the crew type.
                String displayTitle = arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle()) ?
                        arrivalAddress.getTitle() :
                        getContext().getString(R.string.arrival_address_lable);

                if ( arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle()) ) {
                    if (arrivalAddress.isFavorite()) {
                        String favoriteTitle = !TextUtils.isEmpty(arrivalAddress.getName()) ? arrivalAddress.getName() : arrivalAddress.getTitle();
                        String favoriteSubtitle = arrivalAddress.getSubtitleForFavorite();
                        if (TextUtils.isEmpty(favoriteSubtitle)) {
                            title.setText(null);
                            subtitle.setText(null);
                            title.setVisibility(INVISIBLE);
                            subtitle.setVisibility(INVISIBLE);
                            titleHolder.setText(favoriteTitle);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                            R.color.primary_text_color));
                        } else {
                            titleHolder.setText(null);
                            titleHolder.setVisibility(INVISIBLE);
                            title.setText(favoriteTitle);
                            title.setVisibility(VISIBLE);
                            subtitle.setText(favoriteSubtitle);
                            subtitle.setVisibility(VISIBLE);
                        }
                    } else {
                        AddressItem item = new AddressItem(arrivalAddress);

                        if ( item.hasOnlyCoordinates() ) {
                            item.setCoordinatesTitle(getResources().getString(R.string.address_view_only_coordinates));
                        }

                        // Only the title and holder depend on the subtitle here; the subtitle
                        // below is written and shown in both branches.
                        if (!TextUtils.isEmpty(item.getSubtitle())) {
                            titleHolder.setVisibility(GONE);
                            titleHolder.setText(null);
                            title.setText(item.getTitle());
                            title.setVisibility(VISIBLE);
                            title.setTextColor(ContextCompat.getColor(getContext(),
                                                                      R.color.primary_text_color));
                        } else {
                            title.setVisibility(INVISIBLE);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setText(item.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                            R.color.primary_text_color));
                            titleHolder.post(this::requestArrivalTitleLayout);
                        }
                        subtitle.setText(item.getSubtitle());
                        subtitle.setVisibility(VISIBLE);
                    }
                } else {
                    titleHolder.setText(displayTitle);
                    titleHolder.setVisibility(VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                    R.color.secondary_text_color));
                    titleHolder.post(this::requestArrivalFallbackLayout);
                    title.setVisibility(INVISIBLE);
                    subtitle.setVisibility(INVISIBLE);
                }
                break;
            }
            // The suggested row reads only the item set through setSuggestedDisplayingAddress, not
            // the draft order.
            case SUGGESTED: {

                if ( suggestedAddress == null ) {
                    return;
                }

                if (suggestedAddress.isFavorite()) {
                    String favoriteTitle = !TextUtils.isEmpty(suggestedAddress.getName()) ? suggestedAddress.getName() : suggestedAddress.getTitle();
                    String favoriteSubtitle = suggestedAddress.getSubtitleForFavorite();
                    if (TextUtils.isEmpty(favoriteSubtitle)) {
                        title.setText(null);
                        subtitle.setText(null);
                        title.setVisibility(INVISIBLE);
                        subtitle.setVisibility(INVISIBLE);
                        titleHolder.setText(favoriteTitle);
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(),
                                                                        R.color.primary_text_color));
                    } else {
                        titleHolder.setText(null);
                        titleHolder.setVisibility(INVISIBLE);
                        title.setText(favoriteTitle);
                        title.setVisibility(VISIBLE);
                        subtitle.setText(favoriteSubtitle);
                        subtitle.setVisibility(VISIBLE);
                    }
                } else if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                    title.setText(suggestedAddress.getTitle());
                    subtitle.setText(suggestedAddress.getSubtitle());
                    title.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.setText(null);
                    titleHolder.setVisibility(INVISIBLE);
                } else {
                    title.setVisibility(INVISIBLE);
                    subtitle.setVisibility(INVISIBLE);
                    titleHolder.setText(suggestedAddress.getTitle());
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.setVisibility(VISIBLE);
                    titleHolder.post(this::requestSuggestedTitleLayout);
                }
                break;
            }
        }
    }

    /**
     * Sets the entrance field's width by row kind: a fixed suggested width or half of this view's
     * width. Where needed, it also stretches the texts to the group's end.
     */
    private void updateLayoutForType() {
        if ( displayingType == null ) {
            return;
        }
        switch (displayingType) {
            case DEPARTURE:
                // Departure rows with entrance input enabled get the fixed width, and the rest get
                // half the row.
                if (isEntranceEnabled()) {
                    setEntranceWidthForSuggested();
                } else {
                    updateEntranceWidthHalf();
                }
                break;
            case SUGGESTED:
                updateEntranceWidthHalf();
                break;
            case ARRIVAL:
                // With the add feature off, nothing sits at the trailing edge, so the row gets the
                // half width and the texts are stretched to the group's end.
                if ( !OrderManager2.getInstance().isAddButtonEnabled() ) {
                    updateEntranceWidthHalf();
                    applyClickableAreaConstraints();
                    return;
                }
                final UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                // Only the last destination row changes here. With 3 destinations only index 2
                // acts: the fixed width if it holds an address, otherwise the half width plus
                // stretched constraints. Other stop rows keep their current layout.
                if ( arrivalIndex == order.getDestinationAddressesCount() - 1 ) {
                    if ( order.getDestinationAddressAtIndex(arrivalIndex) != null ) {
                        setEntranceWidthForSuggested();
                    } else {
                        updateEntranceWidthHalf();
                        applyClickableAreaConstraints();
                    }
                }
                break;
        }
    }

    /**
     * Delivery crew types get the delivery label. Any other type, or no selected type, gets the
     * departure label.
     */
    private String getDepartureString() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if ( crewType != null && crewType.isDeliveryType() ) {
            return getContext().getString(R.string.delivery_addr_label);
        }
        return getContext().getString(R.string.departure_address_lable);
    }

    /**
     * Chooses the entrance hint text from the crew type and the entrance and apartment flags,
     * checked in a fixed order so the first matching rule wins.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String entranceRequired = getContext().getString(R.string.address_editable_entrance_required);
        String apartment = getContext().getString(R.string.apartment_label);
        String entranceComment = getContext().getString(R.string.address_editable_entrance_comment);
        OrderManager manager = OrderManager.getInstance();

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if ( crewType != null && crewType.isDeliveryType() ) {
            // For delivery, entrance plus apartment gives a two-line hint, for example the
            // entrance label, a newline, then the apartment label.
            if ( OrderManager2.getInstance().isEntranceEnabled() && OrderManager2.getInstance().isApartmentEnabled() ) {
                return String.format("%1$s\n%2$s", entrance, apartment);
            } else if ( OrderManager2.getInstance().isEntranceEnabled() ) {
                return entrance;
            } else if ( OrderManager2.getInstance().isEntranceEnabled() || OrderManager2.getInstance().isApartmentEnabled() ) {
                return entranceComment;
            } else {
                return "";
            }
        } else {
            // Outside delivery, a mandatory entrance outranks the hint flag, which outranks
            // apartment.
            if ( OrderManager2.getInstance().isEntranceMandatory() ) {
                return entranceRequired;
            } else if ( manager.isEntranceHintEnabled() ) {
                return entrance;
            } else if ( OrderManager2.getInstance().isApartmentEnabled() ) {
                return apartment;
            } else if ( OrderManager2.getInstance().isEntranceEnabled() || OrderManager2.getInstance().isApartmentEnabled() ) {
                return entranceComment;
            } else {
                // This fallback also hides the entrance tap area, so a row with no hint has no
                // tappable entrance field.
                entranceClickableArea.setVisibility(GONE);
                return "";
            }
        }
    }

    /**
     * Sets the row icon, the entrance hint and the divider visibility by row kind. The icon is
     * first reset to SMALL, so kinds that want another size must set it afterwards.
     */
    private void updateIconAndHints() {
        if ( displayingType == null ) {
            return;
        }
        setImageSize(ImageSize.SMALL);
        switch (displayingType) {
            case DEPARTURE: {
                // The hint is shown only when the departure has no additional info yet and
                // entrance input is enabled; once info exists, entranceNumber shows that text
                // instead.
                if ( isAdditionalInfoEmpty() && isEntranceEnabled() ) {
                    String hint = getEntranceHint();
                    entranceLabel.setText(hint);
                } else {
                    entranceLabel.setText(null);
                }
                icon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure));
                boolean isDelivery = false;
                boolean isPartnerCrewType = false;
                CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                if (type != null) {
                    isDelivery = type.isDeliveryType();
                    isPartnerCrewType = type.isPartnerType();
                }
                // Dividers appear only for stop-capable orders that are not JaldaTo, delivery or
                // partner orders. A missing crew type counts as neither delivery nor partner.
                if ( OrderManager2.getInstance().isStopsEnabled()
                        && ! JaldaToRepository.getInstance().isActive()
                        && !isDelivery
                        && !isPartnerCrewType ) {
                    if (isEntranceEnabled()) {
                        departureTitleDivider.setVisibility(VISIBLE);
                        entranceVerticalSeparator.setVisibility(VISIBLE);
                    } else {
                        // Without entrance input, the vertical separator is removed, and
                        // small_margin is added below the subtitle and above the title to fill the
                        // freed height.
                        entranceVerticalSeparator.setVisibility(GONE);

                        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) subtitle.getLayoutParams();
                        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        subtitle.setLayoutParams(layoutParams);
                        layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        title.setLayoutParams(layoutParams);
                    }
                } else {
                    // INVISIBLE, unlike the GONE used by the other kinds, keeps the departure
                    // row's height the same when the dividers are off.
                    departureTitleDivider.setVisibility(INVISIBLE);
                    entranceVerticalSeparator.setVisibility(INVISIBLE);
                }
                break;
            }
            case SUGGESTED:
                // Suggested rows get no entrance hint; their icon depends on the item's kind.
                entranceLabel.setText(null);
                updateSuggestedIcon();
                departureTitleDivider.setVisibility(GONE);
                entranceVerticalSeparator.setVisibility(GONE);
                break;
            case ARRIVAL:
                entranceLabel.setText(null);
                // Only ARRIVAL rows set the stops label text; updateStopsLabel decides whether it
                // is shown.
                stopsLabel.setText(R.string.address_editable_stops);
                icon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival));
                departureTitleDivider.setVisibility(GONE);
                entranceVerticalSeparator.setVisibility(GONE);
                break;
            case STOP:
                entranceLabel.setText(null);
                icon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop));
                entranceVerticalSeparator.setVisibility(GONE);
                entranceVerticalSeparator.setVisibility(GONE);
                break;
        }
    }

    /**
     * Only a DEPARTURE row with a departure address shows its additional info in entranceNumber.
     * Every other case clears it, so a reused row never keeps old text.
     */
    private void updateAdditionalInfo() {
        AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
        if ( departureAddress == null || displayingType != AddressDisplayingType.DEPARTURE ) {
            entranceNumber.setText(null);
            return;
        }
        String additionalInfo = departureAddress.getAdditionalInfo();
        if ( !TextUtils.isEmpty(additionalInfo) ) {
            entranceNumber.setText(additionalInfo);
        } else {
            entranceNumber.setText(null);
        }
    }

    /**
     * The departure address is read whatever the row kind. No address or empty info gives a zero
     * top margin on the entrance label; non-empty info gives normal_margin, which makes room for
     * the info text above.
     */
    private void updateEntranceMargin() {
        AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
        if ( departureAddress == null || departureAddress.getAdditionalInfo() == null || departureAddress.getAdditionalInfo().isEmpty() ) {
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = 0;
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
        } else if ( departureAddress.getAdditionalInfo() != null && !departureAddress.getAdditionalInfo().isEmpty() ) {
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
        }
    }

    /**
     * Controls the entrance views by row kind. Departure makes them visible and then falls into
     * the suggested rule, so a disabled entrance still ends GONE.
     */
    private void updateEntranceVisibility() {
        if ( displayingType == null ) {
            return;
        }
        switch (displayingType) {
            case DEPARTURE:
                entranceNumber.setVisibility(VISIBLE);
                entranceLabel.setVisibility(VISIBLE);
                // falls through
            case SUGGESTED:
                if ( !isEntranceEnabled() ) {
                    entranceNumber.setVisibility(GONE);
                    entranceLabel.setVisibility(GONE);
                }
                break;
            // Stop and arrival rows always hide the entrance views, whether or not entrance input
            // is enabled, and keep their space.
            case STOP:
            case ARRIVAL:
                if (!isEntranceEnabled()) {
                    entranceNumber.setVisibility(INVISIBLE);
                    entranceLabel.setVisibility(INVISIBLE);
                } else {
                    entranceNumber.setVisibility(INVISIBLE);
                    entranceLabel.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    /**
     * The stops label appears only with stops enabled and at least two destinations; one
     * destination or none hides it.
     */
    private void updateStopsLabel() {
        if ( !OrderManager2.getInstance().isStopsEnabled() ) {
            stopsLabel.setVisibility(GONE);
            return;
        }
        int destinationAddressesCount = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount();
        stopsLabel.setVisibility(destinationAddressesCount >= 2 ? VISIBLE : GONE);
    }

    /**
     * Uses this view's current measured width, so a 1080 px row gives 540 px. Before the first
     * layout getWidth is 0, which is why onContentReady waits for the view to be laid out.
     */
    private void updateEntranceWidthHalf() {
        entranceNumber.setWidth(getWidth() / 2);
    }

    /**
     * Connects the clickable area, title, holder and subtitle to the group's END with no margin,
     * overriding the barrier constraint from updateTitleLayout. requestLayout then applies it.
     */
    private void applyClickableAreaConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(viewGroup);

        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);

        set.applyTo(viewGroup);

        requestLayout();
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * findViewById can reach them at once.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);

        viewGroup = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        title = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        subtitle = findViewById(R.id.address_subtitle);
        entranceNumber = findViewById(R.id.entrance_number);
        icon = findViewById(R.id.address_icon);
        departureTitleDivider = findViewById(R.id.departure_address_title_divider);
        entranceVerticalSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabel = findViewById(R.id.entrance_label);
        stopsLabel = findViewById(R.id.stops_label);
        deleteAddressIcon = findViewById(R.id.icon_delete_address);
        progressIcon = findViewById(R.id.progress_icon);
        addAddressButton = findViewById(R.id.add_address);
        // The add button and its clickable overlay get the same accent background built with the
        // same arguments.
        addAddressButton.setBackground(BitmapUtils.createBackground(getContext(), R.color.accent, 0.75f));
        addAddressClickable = findViewById(R.id.add_address_clickable);
        thereAndBackIcon = findViewById(R.id.there_and_back);

        addAddressClickable.setBackground(BitmapUtils.createBackground(getContext(), R.color.accent, 0.75f));
        // The there-and-back icon uses a tinted selector with two colors, accent and
        // accent_darken, so its look can change with the view's state.
        thereAndBackIcon.setImageDrawable(BitmapUtils.getTintedSelector(getContext(),
                                                        R.drawable.ic_there_and_back,
                                                        R.color.accent,
                                                        R.color.accent_darken));
    }

    /**
     * Tests whether the departure and the first destination are the same place. With coordinates
     * on both, GeoUtils decides. Otherwise titles are compared for exact equality. A missing
     * order, a missing address or missing titles all give false.
     */
    private boolean areAddressesSame() {
        final UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if ( order == null ) {
            return false;
        }
        final AddressBeforeCreating departureAddress = order.getDepartureAddress();
        final AddressBeforeCreating arrivalAddress = order.getDestinationAddress();

        if ( departureAddress == null || arrivalAddress == null ) {
            return false;
        }

        boolean areAddressesEqual = false;

        if ( departureAddress.withCoordinates() && arrivalAddress.withCoordinates() ) {
            areAddressesEqual = GeoUtils.isSameLocation(departureAddress.getLatitude(), departureAddress.getLongitude(),
                                                             arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
        } else if ( departureAddress.getTitle() != null && arrivalAddress.getTitle() != null ) {
            areAddressesEqual = departureAddress.getTitle().equals(arrivalAddress.getTitle());
        }

        return areAddressesEqual;
    }

    /**
     * These request methods are the Runnables posted from updateTexts; each one only asks
     * titleHolder for a fresh layout.
     */
    private void requestDepartureTitleLayout() {
        titleHolder.requestLayout();
    }

    private void requestDepartureFallbackLayout() {
        titleHolder.requestLayout();
    }

    private void requestArrivalTitleLayout() {
        titleHolder.requestLayout();
    }

    /**
     * Resizes the icon square to the dimension for the size. SMALL also adds
     * really_smallest_margin padding, while the other sizes clear it. It does nothing if the icon
     * has no layout params.
     */
    private void setImageSize(ImageSize size) {
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        if ( params == null ) {
            return;
        }
        int dimension;
        switch (size) {
            case SMALL:
                dimension = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                icon.setPadding(padding, padding, padding, padding);
                break;
            case LARGE:
                dimension = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                icon.setPadding(0, 0, 0, 0);
                break;
            case NORMAL:
            default:
                dimension = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                icon.setPadding(0, 0, 0, 0);
                break;
        }
        params.height = dimension;
        params.width = dimension;
        icon.setLayoutParams(params);
        icon.requestLayout();
    }

    private void requestArrivalFallbackLayout() {
        titleHolder.requestLayout();
    }

    private void requestSuggestedTitleLayout() {
        titleHolder.requestLayout();
    }

    /**
     * Fixed width from resources, so unlike the half-width path it does not depend on whether the
     * row has been measured.
     */
    private void setEntranceWidthForSuggested() {
        entranceNumber.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Returns true for any row that is not DEPARTURE and when no departure exists, so only a
     * departure with non-empty info returns false.
     */
    private boolean isAdditionalInfoEmpty() {
        AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
        if ( departureAddress == null || displayingType != AddressDisplayingType.DEPARTURE ) {
            return true;
        }
        return TextUtils.isEmpty(departureAddress.getAdditionalInfo());
    }

    /**
     * Runs after setImageSize(SMALL) in updateIconAndHints, and every branch here switches to
     * LARGE. A favorite gets the accent star icon. An item with a kind gets the house, street or
     * point icon, with any other kind falling back to house. An item without a kind gets the
     * history icon.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress == null) {
            return;
        }

        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (suggestedAddress.isFavorite()) {
            setImageSize(ImageSize.LARGE);
            icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_favorites, R.color.accent));
        } else if (suggestedAddress.getKind() != null) {
            setImageSize(ImageSize.LARGE);
            if (suggestedAddress.getKind().equals(AddressItem.AddressKind.HOUSE)) {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
            } else if (suggestedAddress.getKind().equals(AddressItem.AddressKind.STREET)) {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
            } else if (suggestedAddress.getKind().equals(AddressItem.AddressKind.POINT)) {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
            } else {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
            }
        } else {
            setImageSize(ImageSize.LARGE);
            icon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
        }
    }

    /**
     * Public so callers can refresh just this icon after the order changes, without running the
     * whole onContentReady chain.
     */
    public void updateThereAndBackVisibility() {
        thereAndBackIcon.setVisibility(isThereAndBackAvailable() ? VISIBLE : GONE);
    }

    /**
     * Refresh order matters: updateIconAndHints resets the icon to SMALL before SUGGESTED rows
     * switch it to LARGE, and updateAddButtonsVisibility must run before updateLayoutForType and
     * after the text and entrance passes. Nothing happens until isViewLaidOut() is true.
     */
    @Override
    public void onContentReady() {
        // Nothing happens before the first layout. Several steps use measured sizes, and the
        // setters only store values, so a row set up too early shows nothing new until
        // onContentReady is called again.
        if ( isViewLaidOut() ) {
            updateTexts();
            updateIconAndHints();
            updateEntranceVisibility();
            updateAdditionalInfo();
            updateEntranceMargin();
            updateStopsLabel();
            updateAddButtonsVisibility();
            updateLayoutForType();
            // Suggested rows get the theme's selectable ripple background; the others get plain
            // white.
            if (displayingType == AddressDisplayingType.SUGGESTED) {
                setSelectableBackground();
            } else {
                setWhiteBackground();
            }
        }
    }

    /**
     * The icon is offered only when all of these hold: a pre-order, a multi-address order, an
     * ARRIVAL row, exactly two addresses in the order, and two addresses that are not the same
     * place. For example, a pre-order from A to a different B gives true, and adding a third
     * address makes it false.
     */
    public boolean isThereAndBackAvailable() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            boolean isPreorderOrder = OrderManager2.getInstance().isPreOrder();
            boolean isMultiarrivalOrder = OrderManager2.getInstance().isMultiAddress();
            List<AddressBeforeCreating> addresses = order.getAddresses();
            return isPreorderOrder && isMultiarrivalOrder
                    && displayingType == AddressDisplayingType.ARRIVAL
                    && addresses != null && addresses.size() == 2
                    && !areAddressesSame();
        } else {
            return false;
        }
    }

    /**
     * Always returns a two-slot array. Slot 0 is the title divider, and slot 1 is null unless
     * entrance input is enabled, so callers must check for null.
     */
    public View[] getDividers() {
        View[] dividers = new View[2];
        dividers[0] = departureTitleDivider;
        if ( isEntranceEnabled() ) {
            dividers[1] = entranceVerticalSeparator;
        }
        return dividers;
    }

    /**
     * displayType is applied only here, so setDisplayType has to be called before the view is
     * attached for the change to show.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateIconMargin();
        updateTitleLayout();
    }

    /**
     * Stored only; ARRIVAL and STOP rows read it on the next onContentReady.
     */
    public void setArrivalIndex(int index) {
        arrivalIndex = index;
    }

    /**
     * The listener goes on the delete or edit icon, which updateDeleteButton hides for the first
     * destination.
     */
    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteAddressIcon.setOnClickListener(listener);
    }

    /**
     * Stored only; the new type takes effect the next time the view is attached to a window.
     */
    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    /**
     * Stored only; it takes effect on the next onContentReady, which switches on it throughout.
     */
    public void setDisplayingType(AddressDisplayingType type) {
        displayingType = type;
    }

    /**
     * Swaps the icon for the progress bar. INVISIBLE on the hidden one keeps the row's layout from
     * shifting.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if ( isLoading ) {
            progressIcon.setVisibility(VISIBLE);
            icon.setVisibility(INVISIBLE);
        } else {
            progressIcon.setVisibility(INVISIBLE);
            icon.setVisibility(VISIBLE);
        }
    }

    /**
     * The listener is set on the overlay, not the visible add button, so taps work where the
     * overlay sits.
     */
    public void setOnAddAddressClickListener(OnClickListener listener) {
        addAddressClickable.setOnClickListener(listener);
    }

    /**
     * The address tap area is the one that applyClickableAreaConstraints may stretch to the row's
     * end.
     */
    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    /**
     * The entrance tap area can be set GONE by getEntranceHint, and then this listener cannot
     * fire.
     */
    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    public void setOnThereAndBackClickHandler(OnClickListener listener) {
        thereAndBackIcon.setOnClickListener(listener);
    }

    /**
     * Stored only; it is used by SUGGESTED rows on the next onContentReady.
     */
    public void setSuggestedDisplayingAddress(AddressItem item) {
        suggestedAddress = item;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id, following
     * references because resolveRefs is true, and sets that resource on the inner group rather
     * than on this view.
     */
    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        viewGroup.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Replaces any selectable background with a solid white color.
     */
    public void setWhiteBackground() {
        viewGroup.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    @Keep
    public enum DisplayType {
        /**
         * LIST runs the title and subtitle to the group's end and indents the icon by
         * small_margin.
         */
        LIST,
        /**
         * USUAL ends the texts at the icons barrier and indents the icon by octa_2_margin.
         */
        USUAL
    }

    /**
     * Picks the icon's square size and padding in setImageSize.
     */
    @Keep
    private enum ImageSize {
        /**
         * SMALL is the size every refresh starts from.
         */
        SMALL,
        NORMAL,
        /**
         * LARGE is used by suggested rows and has no padding.
         */
        LARGE
    }
}
