package com.zenrenix.taxophone.provider.order_provider.internal;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.SingleSubject;

/**
 * Something the order's crew selection has to act on. Either the server refused to make the order
 * (an attribute value it can't take, or the chosen crew is gone): the event says whether the
 * client may edit the order or try again. Or the order being put together changed since the main
 * screen last showed it: the event names the parts that changed and carries the order's data as
 * it is now (its city, addresses, crew group, comment, phone, flight, time, options and payment).
 * Once acted on, the event is marked processed and its result completes.
 */
public class CrewSelectionEvent {

    /** The parts of the order a change event names. */
    public enum Change {
        CREW_TYPE,
        PRE_ORDER_TIME,
        PAYMENT,
        DEPARTURE,
        ARRIVAL,
        COMMENT
    }

    private final boolean editable;
    private final boolean retryAllowed;
    private final boolean customValidation;

    private final Set<Change> changes;
    private final String cityId;
    private final List<AddressBeforeCreating> addresses;
    private final int crewTypeId;
    private final String comment;
    private final String phone;
    private final String flightNumber;
    private final Date departureTime;
    private final List<Requirement> options;
    private final boolean useBonus;
    private final boolean useCash;
    private final boolean useCashless;
    private final boolean useCard;
    private final String cardId;

    private final SingleSubject<Boolean> result = SingleSubject.create();

    /** The server refused to make the order. */
    public CrewSelectionEvent(OrderForCreatingResponse response) {
        this.editable = response.isIncorrectAttrValue();
        this.retryAllowed = response.isCrewUnavailable() || response.isCrewWithIdNotFound();
        this.customValidation = response.isIncorrectAttrValue();
        this.changes = EnumSet.noneOf(Change.class);
        this.cityId = null;
        this.addresses = Collections.emptyList();
        this.crewTypeId = 0;
        this.comment = null;
        this.phone = null;
        this.flightNumber = null;
        this.departureTime = null;
        this.options = Collections.emptyList();
        this.useBonus = false;
        this.useCash = false;
        this.useCashless = false;
        this.useCard = false;
        this.cardId = null;
    }

    /** The order being put together changed: these parts, and its data now. */
    public CrewSelectionEvent(Set<Change> changes, String cityId, List<AddressBeforeCreating> addresses,
                              int crewTypeId, String comment, String phone, String flightNumber,
                              @Nullable Date departureTime, List<Requirement> options,
                              @Nullable PaymentOptions payment) {
        this.editable = false;
        this.retryAllowed = false;
        this.customValidation = false;
        this.changes = changes.isEmpty() ? EnumSet.noneOf(Change.class) : EnumSet.copyOf(changes);
        this.cityId = cityId;
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        this.crewTypeId = crewTypeId;
        this.comment = comment;
        this.phone = phone;
        this.flightNumber = flightNumber;
        this.departureTime = departureTime;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
        this.useBonus = payment != null && payment.useBonus();
        this.useCash = payment != null && payment.useCash();
        this.useCashless = payment != null && payment.useCashless();
        this.useCard = payment != null && payment.useCard();
        this.cardId = payment != null ? payment.getUseCard() : null;
    }

    // region A refused order

    /** The client may change the refused attribute and send the order again. */
    public boolean isEditable() {
        return editable;
    }

    /** The chosen crew is gone: the order may be sent again with another. */
    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    /** The company's own check refused the order. */
    public boolean isCustomValidation() {
        return customValidation;
    }

    // endregion

    // region A changed order

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public boolean isCrewTypeChanged() {
        return changes.contains(Change.CREW_TYPE);
    }

    public boolean isPreOrderTimeChanged() {
        return changes.contains(Change.PRE_ORDER_TIME);
    }

    public boolean isPaymentChanged() {
        return changes.contains(Change.PAYMENT);
    }

    public boolean isDepartureChanged() {
        return changes.contains(Change.DEPARTURE);
    }

    public boolean isArrivalChanged() {
        return changes.contains(Change.ARRIVAL);
    }

    public boolean isCommentChanged() {
        return changes.contains(Change.COMMENT);
    }

    /** The city (its server id as text) the order is put together in. */
    public String getCityId() {
        return cityId;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    /** The crew group's id, 0 with none. */
    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getComment() {
        return comment;
    }

    public String getPhone() {
        return phone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /** The pre-order time, null for an order now. */
    public Date getDepartureTime() {
        return departureTime;
    }

    /** The requirement values chosen for the crew group. */
    public List<Requirement> getOptions() {
        return options;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCash() {
        return useCash;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseCard() {
        return useCard;
    }

    public String getCardId() {
        return cardId;
    }

    // endregion

    // region Processing

    public boolean isProcessed() {
        return result.hasValue();
    }

    /** The event was acted on. */
    public void setProcessed() {
        if (!result.hasValue()) {
            result.onSuccess(Boolean.TRUE);
        }
    }

    /** Completes with true once the event was acted on. */
    public Single<Boolean> getResult() {
        return result.hide();
    }

    // endregion
}
