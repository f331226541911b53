/*
 * Builds the request that creates an order bundle from an uncreated order and the vehicles found
 * for it. Duration and work type id come from the work type selected in the JaldaToRepository
 * singleton, and priority comes from the CarsForOrderBundle. The start time is the order time
 * re-formatted as ISO 8601 in the time zone held by DateFormatter. Each transport item becomes a
 * RequestedGroupForCreateBundle with its times in that same zone, and each order address becomes
 * an AddressAfterCreating.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.jaldato.JaldaToRepository;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import text.DateUtils;

import time.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class CreateOrderBundleRequest {
    /**
     * These key names match the SerializedName values used on
     * CarsForOrderBundleRequest.RequestRequirement.
     */
    public final static String BOOL_FIELD = "bool_value";
    public final static String STR_FIELD = "str_value";
    public final static String NUM_FIELD = "num_value";
    public final static String ID_FIELD =   "id";
    public final static String NULL_VALUE = null;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("comment")
    private String comment;

    @SerializedName("order_bundle_type_id")
    private int workTypeId;

    @SerializedName("duration")
    private int duration;

    @SerializedName("priority")
    private int priority;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;

    public CreateOrderBundleRequest(UncreatedOrder order, CarsForOrderBundle transportItemArray) {
        comment = order.getComment();
        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
        // With no selected work type, duration and workTypeId stay 0.
        if (workType != null) {
            duration = workType.getDuration();
            workTypeId = workType.getId();
        }
        priority = transportItemArray.getPriority();
        startTime = convertTimeToIso8601(order);
        // Throws IllegalStateException when DateFormatter has no time zone and there are transport
        // items to convert.
        vehicles = initTransportItemGroups(transportItemArray);

        addresses = new ArrayList<>();
        for (AddressBeforeCreating addr : order.getAddresses()) {
            if (addr == null) {
                continue;
            }
            // Sets poi to null on each address returned by order.getAddresses() before wrapping
            // it.
            addr.setPoi(null);
            AddressAfterCreating address = new AddressAfterCreating(addr, true);
            addresses.add(address);
        }
    }

    private String convertTimeToIso8601(UncreatedOrder order) {
        // Expects a fourteen-digit string of year, month, day, hour, minute and second. The month
        // group has 1 subtracted because Calendar months count from 0, so "07" becomes 6.
        String data = DateUtils.formatOrderTime(order, false);
        Pattern pattern = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = pattern.matcher(data);
        // When the string does not match, the calendar keeps the current time, and that moment is
        // what gets formatted.
        Calendar cal = Calendar.getInstance();
        TaxophoneTimeZone timeZone = DateFormatter.getInstance().getTimeZone();
        if (matcher.matches() && matcher.groupCount() == 6) {
            cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            cal.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            cal.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            cal.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }
        return DateUtils.formatIso8601(cal.getTime(), timeZone);
    }

    private List<RequestedGroupForCreateBundle> initTransportItemGroups(CarsForOrderBundle transportItemArray) {
        List<RequestedGroupForCreateBundle> transportItems = new ArrayList<>();
        List<TransportItem> transportItemsArray = transportItemArray.getTransportItems();
        // An empty item list returns null before the time zone is checked, so the exception below
        // occurs only when there is something to format.
        if (transportItemsArray.isEmpty()) {
            return null;
        }

        TaxophoneTimeZone timeZone = DateFormatter.getInstance().getTimeZone();
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for (TransportItem item : transportItemsArray) {
            if (item == null) {
                continue;
            }
            // Items without a crew type are skipped because the group id is read from it.
            if (item.crewType == null) {
                continue;
            }
            String startTime = null;
            String finishTime = null;
            // Missing times stay null instead of being formatted.
            if (item.startTime != null) {
                startTime = DateUtils.formatIso8601(item.startTime, timeZone);
            }
            if (item.finishTime != null) {
                finishTime = DateUtils.formatIso8601(item.finishTime, timeZone);
            }

            // Copies the crew type id and the car, driver and crew ids from crewInfo into the
            // group, along with the formatted times.
            RequestedGroupForCreateBundle requestedGroup = new RequestedGroupForCreateBundle(item.crewType.getCrewTypeId().intValue(), startTime, finishTime, item.crewInfo.getCarId(), item.crewInfo.getDriverId(), item.crewInfo.getId());
            transportItems.add(requestedGroup);
        }
        return transportItems;
    }
}
