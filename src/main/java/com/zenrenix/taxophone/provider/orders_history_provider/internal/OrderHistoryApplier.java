/*
 * Restores a past order from the order history into the current order draft and the app's shared
 * manager singletons. It selects the client and crew type, rebuilds the departure, stop and
 * arrival addresses in forward or reversed order, copies payment and bonus choices, and merges
 * saved requirement values into the crew type's requirements. Each apply method reads the history
 * item and writes into ClientManager, CrewTypeManager, OrderManager2, PaymentManager or
 * RequirementsManager, so its result depends on those managers' current state. applyCrewType and
 * applyRequirements both call findCrewTypeForItem, so they resolve the same crew type. Address
 * text is split into entrance, apartment and comment, and each part is kept only when the order
 * manager has that field enabled.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import features.FeatureFlags;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import text.NumberUtils;

import payment.PaymentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import client.ClientManager;

import orders.OrderManager2;

import types.AddressType;

import crewtypes.CrewTypeManager;

import app.requirements.RequirementsManager;

public class OrderHistoryApplier {

  /**
   * Matches the history item's crew group against the loaded crew types. It starts from a
   * FakeCrewType placeholder, which is returned as is when the item has no group, no types are
   * loaded or the list is empty. Without a client crew-group filter, the first type with the same
   * id wins. With a filter, a matching type counts only if its id is in the filter list. If
   * nothing matched, the first loaded type is used instead of the placeholder.
   */
  @Nullable
  private CrewType findCrewTypeForItem(@NonNull OrdersHistoryItem item) {
    CrewType result = new FakeCrewType();

    CrewType itemCrewType = item.getCrewGroup();
    if (itemCrewType == null) return result;

    int crewTypeId = itemCrewType.getCrewTypeId().intValue();
    ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
    // A missing client means no filtering and an empty filter list.
    boolean hasCrewTypeFilter = clientInfo != null && clientInfo.isUseCrewGroupsFilter();
    List<Integer> filters =
        clientInfo != null ? clientInfo.getCrewGroupsFilter() : new ArrayList<>();

    ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
    if (crewTypes == null) {
      return result;
    }

    // A read-only view, so the loop cannot change the manager's list through this reference.
    List<CrewType> copyOfCrewTypes = Collections.unmodifiableList(crewTypes.getCrewTypes());
    if (copyOfCrewTypes.isEmpty()) {
      return result;
    }

    for (CrewType crewType : copyOfCrewTypes) {
      if (crewType.getCrewTypeId().equals(crewTypeId)) {
        if (!hasCrewTypeFilter) {
          result = crewType;
          break;
        }

        if (filters != null && filters.contains(crewTypeId)) {
          result = crewType;
        }
      }
    }

    // Example: the item has group id 7 and the filter is on with [3, 5]. The id-7 type matches but
    // is rejected, so the first loaded type is selected.
    if (result instanceof FakeCrewType && !copyOfCrewTypes.isEmpty()) {
      result = copyOfCrewTypes.get(0);
    }

    return result;
  }

  public boolean isCrewTypeSelectionDisabled() {
    return !CrewTypeManager.getInstance().isCrewTypeSelectionEnabled();
  }

  /**
   * Reports undefined when the manager says so, or when the selected type is the FakeCrewType
   * placeholder.
   */
  public boolean isCrewTypeUndefined() {
    CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

    return CrewTypeManager.getInstance().isSelectedCrewTypeUndefined() || crewType instanceof FakeCrewType;
  }

  /**
   * Manual-mode orders follow the general strict-coordinates flag and other orders follow the
   * stops flag. Stops and final points use this rule, while the starting point uses
   * isStrictCoordinatesCheck.
   */
  public boolean isCoordinatesRequiredForAddress() {
    boolean manualModeOrderOn = OrderManager2.getInstance().isManualModeOrderOn();

    if (manualModeOrderOn) {
      return FeatureFlags.isStrictCoordinatesCheck();
    }
    return FeatureFlags.isStrictStopsCoordinatesCheck();
  }

  public boolean isStrictCoordinatesCheck() {
    return FeatureFlags.isStrictCoordinatesCheck();
  }

  public void applyClientInfo(@Nullable OrdersHistoryItem item) {
    ClientInfo clientInfo = getClientInfoForItem(item);
    if (clientInfo != null) {
      ClientManager.getInstance().setCurrentClient(clientInfo);
    }
  }

  /**
   * Looks up the client by the item's client id. An id of 0 or a null item gives null, and
   * applyClientInfo changes the current client only when a client is found.
   */
  @Nullable
  public ClientInfo getClientInfoForItem(@Nullable OrdersHistoryItem item) {
    ClientInfo result = null;
    if (item != null) {
      int itemClientId = item.getHistoryItemDetails().getClientId();

      if (itemClientId != 0) {
        result = ClientManager.getInstance().getClientInfo(itemClientId);
      }
    }
    return result;
  }

  public void applyCrewType(@NonNull OrdersHistoryItem item) {
    CrewType crewType = findCrewTypeForItem(item);

    CrewTypeManager.getInstance().setSelectedCrewType(crewType);
  }

  /**
   * Builds an editable address from a stored one and splits its text into entrance, apartment and
   * comment; null input gives null.
   */
  @Nullable
  public AddressBeforeCreating convertToAddressBeforeCreating(
      @Nullable AddressAfterCreating addressAfterCreating) {
    AddressBeforeCreating result = null;

    if (addressAfterCreating != null) {
      OrderManager2 orderManager = OrderManager2.getInstance();
      AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(addressAfterCreating);
      // The string produced by unParsedEntrance from the stored address text is what the three
      // parse methods below read.
      String addressWithStub = addressBeforeCreating.unParsedEntrance(addressAfterCreating.getTmAddress());
      String parsedEntrance = AddressBeforeCreating.parseEntrance(addressWithStub);
      String parsedApartment = AddressBeforeCreating.parseApartment(addressWithStub);
      String parsedComment = AddressBeforeCreating.parseComment(addressWithStub);
      // True when none of the three parts could be extracted but the text itself is non-empty. In
      // that case the whole text becomes the comment only if entrance or apartment input is
      // enabled; otherwise it is dropped.
      boolean isFullParsing =
          (parsedEntrance == null || parsedEntrance.isEmpty())
              && (parsedApartment == null || parsedApartment.isEmpty())
              && (parsedComment == null || parsedComment.isEmpty())
              && (addressWithStub != null && !addressWithStub.isEmpty());

      if (isFullParsing) {
        if (orderManager.isEntranceEnabled() || orderManager.isApartmentEnabled()) {
          addressBeforeCreating.setComment(addressWithStub);
        }
      } else {
        if (parsedEntrance != null && !parsedEntrance.isEmpty()
            || parsedApartment != null && !parsedApartment.isEmpty()
            || parsedComment != null && !parsedComment.isEmpty()) {
          // Entrance and apartment are set only when NumberUtils.parseInt does not return -1 for
          // them and the matching field is enabled. A non-empty comment is set regardless of those
          // settings.
          if (NumberUtils.parseInt(parsedEntrance) != -1 && orderManager.isEntranceEnabled()) {
            addressBeforeCreating.setEntranceNumber(parsedEntrance);
          }
          if (NumberUtils.parseInt(parsedApartment) != -1 && orderManager.isApartmentEnabled()) {
            addressBeforeCreating.setApartmentNumber(parsedApartment);
          }
          if (parsedComment != null && !parsedComment.isEmpty()) {
            addressBeforeCreating.setComment(parsedComment);
          }
        }
      }

      result = addressBeforeCreating;
    }
    return result;
  }

  /**
   * Maps the history item's payment type onto the shared PaymentOptions, first adjusting the type
   * for denied cash and family-member accounts. A null item, or an item without payment options,
   * leaves everything unchanged.
   */
  public void applyPaymentOptions(OrdersHistoryItem item) {
    if(item == null) {
      return;
    }

    if(item.getPaymentOptions() == null) {
      return;
    }

    final PaymentManager paymentManager = PaymentManager.getInstance();
    PaymentOptions paymentOptions = paymentManager.getOptions();
    boolean isCashDenied = PaymentManager.getInstance().isCashDenied();
    String paymentType = item.getPaymentOptions().getPaymentType();
    ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
    boolean cashlessDisabled = PaymentManager.getInstance().isCashlessDisabled();

    // Family-member orders use the cards of the client's payment gate owner instead of the stored
    // cards.
    List<CardForStorage> cards;
    if(item.isFamilyMemberOrder() && clientInfo != null) {
      cards = PaymentManager.getInstance().getCardsForOwner(clientInfo.getPaymentGateOwnerId());
    } else {
      cards = PaymentManager.getInstance().getStoredCards();
    }

    // With client info present and the client's cash denied (isCashDenied()), "cash" becomes ""
    // and the options stay unchanged.
    if(paymentType.equalsIgnoreCase("cash") && !cashlessDisabled && clientInfo != null && clientInfo.isCashDenied()) {
        paymentType = "";
    }

    // The two family-account rewrites cannot undo each other, because the first needs family
    // cashless off and the second needs it on. Example: "cashless" with family cashless off and
    // owner cards present becomes "card", and the second rule then does not fire.
    if(item.isFamilyMemberOrder() && clientInfo != null
        && paymentType.equalsIgnoreCase("cashless") && !clientInfo.isFamilyAccountUseCashless()
        && !paymentManager.getCardsForOwner(clientInfo.getPaymentGateOwnerId()).isEmpty()) {
      // use card
      paymentType = "card";
    }

    if(item.isFamilyMemberOrder() && clientInfo != null
        && paymentType.equalsIgnoreCase("card") && (!clientInfo.isFamilyAccountUseBankCard()
        || paymentManager.getCardsForOwner(clientInfo.getPaymentGateOwnerId()).isEmpty())
        && clientInfo.isFamilyAccountUseCashless()) {
      // use cashless
      paymentType = "cashless";
    }

    // An empty or unrecognised type matches no case and leaves the options as they were.
    switch (paymentType) {
      case "cash":
        if(!isCashDenied) {
          paymentOptions.setUseCash();
        }
        break;
      case "cashless":
      case "cashless_n_cash":
        if(clientInfo != null) {
          // With a cashless minimum limit, cashless is chosen only if the current cashless limit
          // is above zero, otherwise cash. Without client info the result is cash.
          if(clientInfo.useCashlessMinLimit()) {
            if(paymentManager.getCashlessLimit() > 0) {
              paymentOptions.setUseCashless();
            } else {
              paymentOptions.setUseCash();
            }
          } else {
            paymentOptions.setUseCashless();
          }
        } else {
          paymentOptions.setUseCash();
        }

        break;
      case "card":
        // A Google Pay order restores Google Pay only when it is enabled and not disabled,
        // otherwise cash. Apple Pay orders always become cash here.
        if(item.isGooglePayUsed()) {
          if(!paymentManager.isGooglePayDisabled() && paymentManager.isGooglePayEnabled()) {
            paymentOptions.setUseGooglePay();
          } else {
            paymentOptions.setUseCash();
          }
          break;
        }

        if(item.isApplePayUsed()) {
          paymentOptions.setUseCash();
          break;
        }

        // With cash denied, the card branch stops here and leaves the options unchanged.
        if(isCashDenied) {
          break;
        }

        // Prefers the card used in the past order, then the first available card, and falls back
        // to cash when there are no cards.
        String selectedCardId = item.getPaymentOptions().getSelectedCardId();
        CardForStorage needCard = null;
        for(CardForStorage cardForStorage : cards) {
          if(cardForStorage.getCardId().equals(selectedCardId)) {
            needCard = cardForStorage;
            break;
          }
        }

        if(needCard == null && !cards.isEmpty()) {
          needCard = cards.get(0);
        }

        if(needCard != null) {
          paymentOptions.setUseCard(needCard.getCardId());
        } else {
          paymentOptions.setUseCash();
        }

        break;
      case "qr":
        paymentOptions.setUseQR();
        break;
      default:
        break;
    }
  }

  /**
   * Turns bonus use on only when the past order spent a positive bonus sum and bonuses are usable
   * now. In both outcomes the bonus sum is reset to 0.0 rather than copied. Nothing changes when
   * the item has no payment options.
   */
  public void applyBonusOption(OrdersHistoryItem item) {
    final PaymentManager paymentManager = PaymentManager.getInstance();
    PaymentOptions paymentOptions = paymentManager.getOptions();

    if(item.getPaymentOptions() != null) {
      boolean bonusSumUsed = item.getPaymentOptions().getBonusSum() > 0;
      boolean available = paymentManager.isBonusUsable();

      if(bonusSumUsed && available) {
        paymentOptions.setUseBonus(true);
        paymentOptions.setBonusSum(0.0);
      } else {
        paymentOptions.setUseBonus(false);
        paymentOptions.setBonusSum(0.0);
      }
    }
  }

  /**
   * Reads entrance, apartment and comment written after the first '*' in the departure title and
   * stores them in the draft's departure address. Example: the title "Main st 5*[3],[12],[ring
   * twice]" yields "3", "12" and "ring twice". Any field count other than three, such as a comment
   * containing a comma, leaves the order untouched.
   */
  public void parseDepartureDetailsFromTitle(@Nullable OrdersHistoryItem item) {
    if (item == null) {
      return;
    }
    OrderManager2 orderManager = OrderManager2.getInstance();
    UncreatedOrder order = orderManager.getUncreatedOrder();
    AddressAfterCreating addressAfterCreating = item.getDepartureAddress();

    if (addressAfterCreating != null && addressAfterCreating.isNotEmptyAddress()) {
      String title = addressAfterCreating.getTitle();
      if (title != null && !title.isEmpty() && title.contains("*")) {
        String detailsStr =
            title.substring(
                title.indexOf("*") + 1); // details string contains all detail fields

        String[] details = splitBracketedList(detailsStr);
        if (details != null && details.length == 3) {
          // [0] - entrance, [1] - apartment, [2] - comment
          String entrance = details[0];
          String apartment = details[1];
          String comment = details[2];

          AddressBeforeCreating departureAddress = order.getDepartureAddress();

          if (departureAddress != null) {
            // Numeric entrance and apartment values are set only when their fields are enabled.
            // The comment needs a non-empty value and at least one of those fields enabled.
            if (NumberUtils.isNumber(entrance) && orderManager.isEntranceEnabled()) {
              departureAddress.setEntranceNumber(entrance);
            }
            if (NumberUtils.isNumber(apartment) && orderManager.isApartmentEnabled()) {
              departureAddress.setApartmentNumber(apartment);
            }

            if (comment != null && !comment.isEmpty() && (orderManager.isEntranceEnabled() || orderManager.isApartmentEnabled())) {
              departureAddress.setComment(comment);
            }
          }
          orderManager.setDepartureAddress(departureAddress);
        }
      }
    }
  }

  /**
   * Resolves the crew type the same way as applyCrewType, merges the item's saved requirement
   * states into that type's requirement copy, and stores the result under the type. It returns
   * early when either list is null or empty.
   */
  public void applyRequirements(@NonNull OrdersHistoryItem item) {
    List<RequirementState> requirementsFromOrder = item.getRequirements();

    RequirementsManager requirementsManager = RequirementsManager.getInstance();
    CrewType crewType = findCrewTypeForItem(item);
    List<Requirement> requirementsForSelectedCrewtype =
        requirementsManager.getRequirementsCopy(crewType);
    if (requirementsForSelectedCrewtype == null
        || requirementsForSelectedCrewtype.isEmpty()
        || requirementsFromOrder == null
        || requirementsFromOrder.isEmpty()) {
      return;
    }

    List<Requirement> mergedRequirements =
        mergeRequirementStates(requirementsForSelectedCrewtype, requirementsFromOrder);

    if (mergedRequirements != null) {
      requirementsManager.addRequirements(crewType, mergedRequirements);
    }
  }

  /**
   * Rebuilds the draft route from a history item. With forward set, departure, stops and arrival
   * keep their order. Otherwise the trip is reversed: the old arrival becomes the departure, the
   * stops run backwards and the old departure becomes the last point. refreshOrder is called once
   * at the end for both directions.
   */
  public void restoreAddressesFromHistory(@Nullable OrdersHistoryItem item, boolean forward) {
    if (item == null) return;

    OrderManager2 orderManager = OrderManager2.getInstance();
    UncreatedOrder order = orderManager.getUncreatedOrder();

    // The list returned by getAddresses is cleared and refilled, or a new list is made when it is
    // null. Either way it is written back with setAddresses.
    List<AddressBeforeCreating> stops = order.getAddresses();
    if (stops == null) {
      stops = new ArrayList<>();
    } else {
      stops.clear();
    }

    if (forward) {
      orderManager.setDestinationAddress(null);
      // departure address
      AddressAfterCreating departureAddressAfterOrder = item.getDepartureAddress();
      if (departureAddressAfterOrder != null
          && !TextUtils.isEmpty(departureAddressAfterOrder.getTitle())) {
        // Passes when strict checking is on, or otherwise when the address has coordinates.
        // Example: with strict checking off and no coordinates, the departure is skipped.
        boolean isConditionCompleted =
            isStrictCoordinatesCheck()
                || (!isStrictCoordinatesCheck() && departureAddressAfterOrder.withCoordinates());
        if (isConditionCompleted) {
          orderManager.setDepartureAddress(convertToAddressBeforeCreating(departureAddressAfterOrder));
          SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);
        }
      }

      // addresses
      List<AddressAfterCreating> addressesAfterOrder = item.getStopsAddress();
      // Stops are restored only when stops are enabled. Each stop needs a title and must pass the
      // isCoordinatesRequiredForAddress rule.
      if (orderManager.isStopsEnabled() && (!addressesAfterOrder.isEmpty())) {
        for (AddressAfterCreating addressAfterCreating : addressesAfterOrder) {
          if (addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
            boolean isConditionCompleted =
                isCoordinatesRequiredForAddress()
                    || (!isCoordinatesRequiredForAddress() && addressAfterCreating.withCoordinates());
            if (isConditionCompleted) {
              stops.add(new AddressBeforeCreating(addressAfterCreating));
            }
          }
        }
      }

      // arrival address
      AddressAfterCreating arrivalAddressAfterOrder = item.getArrivalAddress();
      if (orderManager.isArrivalEnabled() && arrivalAddressAfterOrder != null
          && !TextUtils.isEmpty(arrivalAddressAfterOrder.getTitle())) {
        boolean isConditionCompleted =
            isCoordinatesRequiredForAddress()
                || (!isCoordinatesRequiredForAddress()
                    && arrivalAddressAfterOrder.withCoordinates());
        if (isConditionCompleted) {
          // removeAutoDetectArrivalAddress is called on the history item's own address before it
          // is copied.
          arrivalAddressAfterOrder.removeAutoDetectArrivalAddress();
          AddressBeforeCreating arrivalAddress =
              new AddressBeforeCreating(arrivalAddressAfterOrder);
          // The arrival is appended as the last stop when there are stops; with none it becomes
          // the order's destination.
          if (!stops.isEmpty()) {
            stops.add(arrivalAddress);
          } else {
            order.setDestinationAddress(arrivalAddress);
          }
        }
      }
      order.setAddresses(stops);
    } else {
      OrderManager2.getInstance().setDestinationAddress(null);
      // arrival address
      AddressAfterCreating arrivalAddressAfterOrder = item.getArrivalAddress();
      if (arrivalAddressAfterOrder != null
          && !TextUtils.isEmpty(arrivalAddressAfterOrder.getTitle())) {
        boolean isConditionCompleted =
            isStrictCoordinatesCheck()
                || (!isStrictCoordinatesCheck() && arrivalAddressAfterOrder.withCoordinates());
        if (isConditionCompleted) {
          arrivalAddressAfterOrder.removeAutoDetectArrivalAddress();
          orderManager.setDepartureAddress(convertToAddressBeforeCreating(arrivalAddressAfterOrder));
          SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);
        }
      }

      // addresses (in reverse order)
      List<AddressAfterCreating> addressesAfterOrder = new ArrayList<>(item.getStopsAddress());
      if (orderManager.isStopsEnabled() && (!addressesAfterOrder.isEmpty())) {
        Collections.reverse(addressesAfterOrder);
        for (AddressAfterCreating addressAfterCreating : addressesAfterOrder) {
          if (addressAfterCreating != null && !TextUtils.isEmpty(addressAfterCreating.getTitle())) {
            boolean isConditionCompleted =
                isCoordinatesRequiredForAddress()
                    || (!isCoordinatesRequiredForAddress() && addressAfterCreating.withCoordinates());
            if (isConditionCompleted) {
              stops.add(new AddressBeforeCreating(addressAfterCreating));
            }
          }
        }
      }

      // departure address
      AddressAfterCreating departureAddressAfterOrder = item.getDepartureAddress();
      // Unlike the forward branch, the old departure becomes the end point only when it has
      // coordinates, whatever the coordinate settings are.
      if (orderManager.isArrivalEnabled() && departureAddressAfterOrder != null
          && !TextUtils.isEmpty(departureAddressAfterOrder.getTitle())
          && departureAddressAfterOrder.withCoordinates()) {
        boolean isConditionCompleted =
            isCoordinatesRequiredForAddress()
                || (!isCoordinatesRequiredForAddress()
                    && departureAddressAfterOrder.withCoordinates());
        if (isConditionCompleted) {
          AddressBeforeCreating departureAddress =
              new AddressBeforeCreating(departureAddressAfterOrder);
          // The old departure's entrance is cleared before it becomes the end point.
          departureAddress.setEntranceNumber(null);
          if (!stops.isEmpty()) {
            stops.add(departureAddress);
          } else {
            order.setDestinationAddress(departureAddress);
          }
        }
      }
      order.setAddresses(stops);
    }

    OrderManager2.getInstance().refreshOrder();
  }

  /**
   * Returns the requirements with saved states applied and does not change the input list. Each
   * non-acceleration requirement whose id matches a state is copied and its value updated, with
   * one copy added per matching state. Null or empty inputs return the requirements argument
   * unchanged.
   */
  public List<Requirement> mergeRequirementStates(
      @NonNull List<Requirement> requirements, @NonNull List<RequirementState> requirementStates) {
    if (requirements == null
        || requirements.isEmpty()
        || (requirementStates == null || requirementStates.isEmpty())) {
      return requirements;
    }

    List<Requirement> mergedRequirements = new ArrayList<>(requirements.size());

    for (Requirement requirement : requirements) {
      for (RequirementState requirementState : requirementStates) {
        if (requirement != null
            && requirementState != null
            && !requirement.isAcceleration()
            && requirement.getRequirementId() == requirementState.getId()) {
          Requirement copiedRequirement = new Requirement(requirement);

          Requirement.Value requirementValue = copiedRequirement.getValue();
          if (requirementValue != null && requirementValue.getValueType() != null) {
            // Each case writes a value only when the state carries one. A string is written only
            // if it differs from the current string; a boolean is written directly.
            switch (requirementValue.getValueType()) {
              case STR:
                if (requirementState.getStringValue() != null) {
                  String tempVal = requirementState.getStringValue();
                  if (!tempVal.equals(requirementValue.getStringValue())) {
                    requirementValue.setCurrentValue(tempVal);
                  }
                }
                break;
              case BOOL:
                if (requirementState.getBooleanValue() != null) {
                  requirementValue.setCurrentValue(requirementState.getBooleanValue());
                }
                break;
              case NUM:
                if (requirementState.getNumberValue() != null) {
                  // Numbers must fall within [min, max]. For decimals with fraction length 2, a
                  // state of 3.456 goes through NumberUtils.round with 2 before the range check.
                  // Integer values are truncated by longValue, so 2.9 becomes 2.
                  double minNumeric = requirementValue.getTypeNumMinValue();
                  double maxNumeric = requirementValue.getTypeNumMaxValue();
                  if (requirementValue.isDecimalValue()) {
                    int floatLengthCurrentValue =
                        NumberUtils.getFractionDigits(requirementState.getNumberValue().floatValue());
                    int floatLengthValueType = requirementValue.getTypeNumFracLen();
                    double tempDecimal = requirementState.getNumberValue();
                    if (floatLengthCurrentValue > floatLengthValueType) {
                      tempDecimal = NumberUtils.round(tempDecimal, floatLengthValueType);
                    }
                    if (requirementValue.getDecimalValue() != tempDecimal
                        && (tempDecimal <= maxNumeric && tempDecimal >= minNumeric)) {
                      requirementValue.setCurrentValue(tempDecimal);
                    }
                  } else {
                    long tempLiteral = requirementState.getNumberValue().longValue();
                    if (requirementValue.getNumberValue() != tempLiteral) {
                      if (((double) tempLiteral <= maxNumeric && (double) tempLiteral >= minNumeric)) {
                        requirementValue.setCurrentValue(tempLiteral);
                      }
                    }
                  }
                }
                break;
              case NUM_LIST:
                if (requirementState.getNumberValue() != null) {
                  double tempNumber = 0;
                  if (requirementState.getNumberValue() != null) {
                    tempNumber = requirementState.getNumberValue();
                  }
                  // Accepted only if the value exactly equals one of the allowed numbers.
                  List<Double> listNumber = requirementValue.getTypeNumListValues();
                  if (listNumber != null && !listNumber.isEmpty()) {
                    for (Double aDouble : listNumber) {
                      if (aDouble != null && aDouble == tempNumber) {
                        requirementValue.setCurrentValue(tempNumber);
                      }
                    }
                  }
                }
                break;
              case ENUM:
                if (requirementState.getNumberValue() != null) {
                  int tempInteger = 0;
                  if (requirementState.getNumberValue() != null) {
                    tempInteger = requirementState.getNumberValue().intValue();
                  }

                  // The state number is an index into the allowed strings. Example: 1 with
                  // ["a","b","c"] selects "b", and an index at or past the list size is ignored.
                  List<String> listStr = requirementValue.getTypeStrListValues();
                  if (listStr != null && listStr.size() > tempInteger) {
                    requirementValue.setCurrentValue(listStr.get(tempInteger));
                  }
                }
                break;
            }
            mergedRequirements.add(copiedRequirement);
          }
        }
      }
    }

    // Requirements with no matching state are appended after the merged copies. The check uses
    // Requirement.equals, so whether an original is skipped once copied depends on that method.
    for (Requirement requirement : requirements) {
      if (!mergedRequirements.contains(requirement)) {
        mergedRequirements.add(requirement);
      }
    }
    return mergedRequirements;
  }

  /**
   * Removes every '[' and ']' and splits on commas, with the -1 limit keeping empty fields.
   * Example: "[3],[],[x]" gives "3", "" and "x". Null or empty input returns null.
   */
  public String[] splitBracketedList(String stringArray) {
    String[] values = null;
    if (stringArray != null && !stringArray.isEmpty()) {
      stringArray = stringArray.replaceAll("\\[", "");
      stringArray = stringArray.replaceAll("\\]", "");
      values = stringArray.split(",", -1);
    }
    return values;
  }

  /**
   * Casts the crew type manager's entry at the given position to String; List.get throws when the
   * position is out of range.
   */
  public String getStringByIndex(int position) {
    return (String) CrewTypeManager.getInstance().getStringList().get(position);
  }
}
