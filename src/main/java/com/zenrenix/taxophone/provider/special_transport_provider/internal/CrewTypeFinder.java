package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.RequestedGroup;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.jaldato.JaldaToRepository;
import client.ClientManager;
import crewtypes.CrewTypeManager;
import orders.OrderManager2;
import text.DateUtils;
import time.DateFormatter;

/**
 * Bookkeeping of the special-transport state JaldaToRepository keeps: the bundles and their
 * orders (a map from each bundle to its orders), the crew types of the offered vehicles, and the
 * request for the vehicles a bundle being made can have.
 */
public abstract class CrewTypeFinder {

    private static final Pattern SERVER_TIME = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");

    /** The city's crew type with this id, null when the city has none such. */
    public static CrewType findCrewType(int crewTypeId) {
        return CrewTypeManager.getInstance().getCrewType(crewTypeId);
    }

    /**
     * The bundles of the new list, each with the orders the map held for the bundle of the same id
     * (none yet for a new bundle). Bundles gone from the list are dropped; null entries are
     * skipped.
     */
    public static ConcurrentHashMap updateBundles(List bundles, ConcurrentHashMap bundleItemsMap) {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> result = new ConcurrentHashMap<>();
        if (bundles == null) {
            return result;
        }
        for (Object item : bundles) {
            if (!(item instanceof OrderBundle)) {
                continue;
            }
            OrderBundle bundle = (OrderBundle) item;
            List<JaldaToOrder> orders = null;
            OrderBundle previous = bundleItemsMap != null ? findOrderBundle(bundle.getId(), bundleItemsMap) : null;
            if (previous != null) {
                orders = (List<JaldaToOrder>) bundleItemsMap.get(previous);
            }
            result.put(bundle, orders != null ? orders : new ArrayList<>());
        }
        return result;
    }

    /** The bundle in the map with this id, null when there is none. */
    public static OrderBundle findOrderBundle(long bundleId, ConcurrentHashMap bundleItemsMap) {
        if (bundleItemsMap == null) {
            return null;
        }
        for (Object key : bundleItemsMap.keySet()) {
            if (key instanceof OrderBundle && ((OrderBundle) key).getId() == bundleId) {
                return (OrderBundle) key;
            }
        }
        return null;
    }

    /**
     * Gives the bundle with this id the orders of the list (null entries left out); a bundle the
     * map doesn't hold is left alone. The same map is returned.
     */
    public static ConcurrentHashMap updateBundleOrders(List items, ConcurrentHashMap bundleItemsMap, long bundleId) {
        ConcurrentHashMap map = bundleItemsMap != null ? bundleItemsMap : new ConcurrentHashMap();
        OrderBundle bundle = findOrderBundle(bundleId, map);
        if (bundle != null) {
            List<JaldaToOrder> orders = new ArrayList<>();
            if (items != null) {
                for (Object item : items) {
                    if (item instanceof JaldaToOrder) {
                        orders.add((JaldaToOrder) item);
                    }
                }
            }
            map.put(bundle, orders);
        }
        return map;
    }

    /**
     * The new snapshot of the order that was current. When that order is gone from the bundle,
     * the bundle's first order; with no order current before, none (the screen picks one).
     */
    public static JaldaToOrder findCurrentOrder(ConcurrentHashMap bundleItemsMap, OrderBundle currentBundle, JaldaToOrder currentOrder) {
        if (currentOrder == null || currentBundle == null || bundleItemsMap == null) {
            return null;
        }
        List<JaldaToOrder> orders = (List<JaldaToOrder>) bundleItemsMap.get(currentBundle);
        if (orders == null || orders.isEmpty()) {
            return null;
        }
        JaldaToOrder first = null;
        for (JaldaToOrder order : orders) {
            if (order == null) {
                continue;
            }
            if (order.getId() == currentOrder.getId()) {
                return order;
            }
            if (first == null) {
                first = order;
            }
        }
        return first;
    }

    /** Forgets the hours chosen for each work type. */
    public static void resetWorkTypes(List workTypes) {
        if (workTypes == null) {
            return;
        }
        for (Object item : workTypes) {
            if (item instanceof WorkType) {
                ((WorkType) item).setDuration(0);
            }
        }
    }

    /**
     * Whether the vehicles offered answer what is being asked for now: a work type is chosen, the
     * offer is for as many hours as chosen, and, for a pre-order, for the time chosen.
     */
    public static boolean matchesOrder(CarsForOrderBundle bundle, UncreatedOrder order, WorkType workType) {
        if (bundle == null || order == null || workType == null) {
            return false;
        }
        if (bundle.getDuration() != workType.getDuration()) {
            return false;
        }
        if (order.isDepartureTimeNow()) {
            return true;
        }
        Calendar offered = DateUtils.parseCalendar(bundle.getStartTimeFromTM());
        Calendar asked = DateUtils.parseCalendar(startTime(order));
        return offered != null && asked != null
                && offered.getTimeInMillis() / 60000L == asked.getTimeInMillis() / 60000L;
    }

    /**
     * The body of getCarsForOrderBundle: the chosen work type, its hours and requirements, the
     * order's start time and addresses, the vehicles picked so far and the client.
     */
    public static JsonObject buildRequestParams() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        WorkType workType = repository.getSelectedWorkType();
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        ClientInfo client = ClientManager.getInstance().getClientInfo();

        List<AddressAfterCreating> addresses = new ArrayList<>();
        if (order != null) {
            for (AddressBeforeCreating address : order.getAddresses()) {
                if (address != null) {
                    addresses.add(new AddressAfterCreating(address, true));
                }
            }
        }

        CarsForOrderBundleRequest request = new CarsForOrderBundleRequest(
                workType != null ? workType.getId() : 0,
                order != null ? startTime(order) : null,
                workType != null ? workType.getDuration() : 0,
                addresses,
                requestedGroups(repository.getCurrentBundle()),
                client != null ? client.getId() : null,
                workType != null ? workType.getRequirements() : null);
        JsonElement json = new Gson().toJsonTree(request);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /** The vehicles of the bundle being made; null when none are picked. */
    private static List<RequestedGroup> requestedGroups(CarsForOrderBundle bundle) {
        if (bundle == null || bundle.getTransportItems().isEmpty()) {
            return null;
        }
        TaxophoneTimeZone zone = DateFormatter.getInstance().getTimeZone();
        List<RequestedGroup> groups = new ArrayList<>();
        for (TransportItem item : bundle.getTransportItems()) {
            if (item == null || item.crewType == null || item.crewType.getCrewTypeId() == null) {
                continue;
            }
            groups.add(new RequestedGroup(item.crewType.getCrewTypeId(),
                    item.startTime != null ? DateUtils.formatIso8601(item.startTime, zone) : null,
                    item.finishTime != null ? DateUtils.formatIso8601(item.finishTime, zone) : null));
        }
        return groups;
    }

    /**
     * The order's start in ISO 8601, in the zone the app keeps times in: the departure time chosen,
     * or now.
     */
    private static String startTime(UncreatedOrder order) {
        String time = DateUtils.formatOrderTime(order, false);
        Matcher matcher = SERVER_TIME.matcher(time);
        Calendar calendar = Calendar.getInstance();
        if (matcher.matches()) {
            calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return DateUtils.formatIso8601(calendar.getTime(), DateFormatter.getInstance().getTimeZone());
    }
}
