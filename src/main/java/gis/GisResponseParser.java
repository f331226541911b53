/*
 * Turns a place-search JSON response into SuggestedAddressDoubleGis entries. parseItems first
 * checks the response with isSuccess, then walks result.items. For each item it takes city and
 * district from adm_div and branches on the item type to fill street, house, point name and
 * locality. It then looks for a position in a WKT POINT geometry, a branch point object or the
 * first station platform. Items with no position are skipped, and an item that throws is logged
 * and left out. The class keeps no state apart from the compiled pattern.
 */
package gis;

import android.text.TextUtils;

import address.AddressSettings;
import address.GeocodingRouter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressDoubleGis;

import text.SpanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

class GisResponseParser {

    /**
     * Greedy capture between "POINT(" and the last ")": for "POINT(37.61 55.75)" group 1 is "37.61
     * 55.75", longitude first.
     */
    private static final Pattern POINT_PATTERN = Pattern.compile("POINT\\((.*)\\)");

    private String normalizeSpaces(String s) {
        // Swaps non-breaking spaces (U+00A0) for ordinary spaces; only city and district names
        // pass through here.
        return s.replaceAll("\u00A0", " ");
    }

    /**
     * Matching is case-sensitive, unlike the equalsIgnoreCase checks in parseItems. The three
     * station kinds give STATION, "branch" gives COMPANY, null or empty gives UNKNOWN, and any
     * other text, such as "building", gives ORDINAL.
     */
    SuggestedAddressDoubleGis.DoubleGisAddressType toAddressType(String type) {
        if (type == null || type.equals("")) {
            return SuggestedAddressDoubleGis.DoubleGisAddressType.UNKNOWN;
        }

        switch (type) {
            case "station":
            case "station_platform":
            case "station_entrance": {
                return SuggestedAddressDoubleGis.DoubleGisAddressType.STATION;
            }
            case "branch": {
                return SuggestedAddressDoubleGis.DoubleGisAddressType.COMPANY;
            }
            default:
                return SuggestedAddressDoubleGis.DoubleGisAddressType.ORDINAL;
        }
    }

    /**
     * Returns (0,0) when the object is null, when the text has no POINT(...) or when it has fewer
     * than two parts. A missing "selection" key throws, and parseItems catches that per item.
     * Example: "POINT(37.61 55.75)" gives lon 37.61 and lat 55.75.
     */
    GeoPosition parsePosition(JsonObject selectionObject) {
        double lon = 0;
        double lat = 0;

        if (selectionObject != null) {
            String selectionString = selectionObject.get("selection").getAsString();
            if (selectionString != null && !selectionString.isEmpty()) {
                Matcher m = POINT_PATTERN.matcher(selectionString);
                String pointString;
                if (m.find() && m.groupCount() > 0 && (pointString = m.group(1)) != null) {
                    // The text is split on single spaces, so a value with no space leaves both
                    // coordinates at zero.
                    String[] pointStringArray = pointString.split(" ");
                    if (pointStringArray.length > 1) {
                        try {
                            lon = Double.parseDouble(pointStringArray[0]);
                            lat = Double.parseDouble(pointStringArray[1]);
                        } catch (NullPointerException | NumberFormatException e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
        }

        // The constructor takes latitude first, although the WKT text gives longitude first.
        return new GeoPosition(lat, lon);
    }

    /**
     * Requires a "result" object and a meta.code of 200. If "result" or "meta" is present but is
     * not an object, getAsJsonObject throws instead of returning false.
     */
    boolean isSuccess(JsonElement response) {
        if (response.getAsJsonObject().getAsJsonObject("result") == null) {
            return false;
        }
        JsonObject meta = response.getAsJsonObject().getAsJsonObject("meta");
        if (meta == null) {
            return false;
        }
        JsonElement codeElement = meta.get("code");
        if (codeElement == null) {
            return false;
        }
        return codeElement.getAsInt() == 200;
    }

    /**
     * Never returns null: an absent or unsuccessful response gives an empty list.
     */
    ArrayList<SuggestedAddressDoubleGis> parseItems(JsonElement response) {
        ArrayList<SuggestedAddressDoubleGis> addresses = new ArrayList<>();
        if (response == null || !isSuccess(response)) {
            return addresses;
        }

        JsonObject result = response.getAsJsonObject().getAsJsonObject("result");
        // Removing "ads" changes the caller's JSON object in place.
        result.remove("ads");
        JsonArray items = result.getAsJsonArray("items");
        for (JsonElement el : items) {
            try {
                JsonObject item = el.getAsJsonObject();

                JsonArray admDivsArray = item.getAsJsonArray("adm_div");
                String cityName = null;
                String districtName = null;
                if (admDivsArray != null) {
                    // When several divisions fall into the same category, the last one in the
                    // array wins.
                    for (JsonElement admDivElement : admDivsArray) {
                        JsonObject admDivObject = admDivElement.getAsJsonObject();
                        String type = admDivObject.get("type").getAsString();
                        // city and settlement both fill cityName, and district and district_area
                        // fill districtName; other division types are ignored.
                        if (type.equalsIgnoreCase("city") || type.equalsIgnoreCase("settlement")) {
                            cityName = normalizeSpaces(admDivObject.get("name").getAsString());
                        } else if (type.equalsIgnoreCase("district") || type.equalsIgnoreCase("district_area")) {
                            districtName = normalizeSpaces(admDivObject.get("name").getAsString());
                        }
                    }
                }

                String itemType = item.get("type").getAsString();

                String streetName = null;
                String houseNumber = null;
                String pointName = null;
                String locality = null;
                boolean isCityDistrict = false;
                // Street and house come only from the first address component. "street_number"
                // gives both, "number" gives only the house, and any other component type gives
                // neither.
                if (itemType.equalsIgnoreCase("building") ||
                        itemType.equalsIgnoreCase("branch")) {
                    JsonObject addr = item.getAsJsonObject("address");
                    if (addr != null) {
                        JsonArray components = addr.getAsJsonArray("components");
                        if (components != null && components.size() >= 1) {
                            JsonObject firstComponent = components.get(0).getAsJsonObject();
                            String firstComponentType = firstComponent.get("type").getAsString();
                            if (firstComponentType.equalsIgnoreCase("street_number")) {
                                streetName = firstComponent.get("street").getAsString();
                                houseNumber = firstComponent.get("number").getAsString();
                            } else if (firstComponentType.equalsIgnoreCase("number")) {
                                houseNumber = firstComponent.get("number").getAsString();
                            }
                        }
                    }
                    // Branches also get a point name, preferring name over full_name, and use the
                    // city as their locality.
                    if (itemType.equalsIgnoreCase("branch")) {
                        if (item.has("name")) {
                            pointName = item.get("name").getAsString();
                        } else {
                            pointName = item.get("full_name").getAsString();
                        }
                        locality = cityName;
                    }

                } else if (itemType.equalsIgnoreCase("street")) {
                    if (item.has("name")) {
                        streetName = item.get("name").getAsString();
                    } else {
                        streetName = item.get("full_name").getAsString();
                    }
                } else if (item.has("subtype") &&
                        item.get("subtype").getAsString().equalsIgnoreCase("district")) {
                    //Это городской район, а не просто район, разбить нельзя.
                    if (item.has("name")) {
                        pointName = item.get("name").getAsString();
                    } else {
                        pointName = item.get("full_name").getAsString();
                    }

                    isCityDistrict = true;
                } else if (itemType.equalsIgnoreCase("parking")) {
                    // Parking gets a fixed localized label from the app resources instead of its
                    // own name.
                    pointName = TaxophoneApplication.instance().getResources().getString(R.string.gis_parking_object);
                } else {
                    // Any remaining type falls back from name to full_name to an empty string, so
                    // pointName is non-null here and the item becomes a POINT.
                    if (item.has("name")) {
                        pointName = item.get("name").getAsString();
                    } else if (item.has("full_name")) {
                        pointName = item.get("full_name").getAsString();
                    } else {
                        pointName = "";
                    }
                    locality = cityName;
                }

                // The configured city fills in only when no division named a city or district and
                // the item has a point name. Streets and plain buildings keep a null city.
                if (cityName == null && districtName == null && pointName != null) {
                    cityName = AddressSettings.getCityName();
                }

                JsonObject geometry = null;
                List<String> transport = new ArrayList<>();
                GeoPosition position = null;
                // A top-level geometry wins. Otherwise a branch may supply a point object, and
                // station or station_platform items take the first platform's geometry and route
                // types. station_entrance and other types without geometry get no position and are
                // skipped.
                if (item.get("geometry") != null) {
                    geometry = item.get("geometry").getAsJsonObject();
                } else {
                    if (!(itemType.equalsIgnoreCase("station") || itemType.equalsIgnoreCase("station_platform"))) {
                        if (itemType.equalsIgnoreCase("branch")) {
                            JsonElement pointEl = item.get("point");
                            if (pointEl != null && (pointEl instanceof JsonObject)) {
                                JsonObject point = pointEl.getAsJsonObject();
                                if (point != null) {
                                    double pointLat = point.get("lat").getAsDouble();
                                    double pointLon = point.get("lon").getAsDouble();
                                    // The branch point's lat and lon are read directly, not
                                    // through the WKT parser.
                                    position = new GeoPosition(pointLat, pointLon);
                                }
                            }
                        }
                    } else {
                        JsonElement el0 = item.get("platforms");
                        if (el0 != null) {
                            JsonArray platforms = el0.getAsJsonArray();
                            if (platforms != null && platforms.size() >= 1) {
                                JsonObject platform0 = platforms.get(0).getAsJsonObject();
                                if (platform0 != null) {
                                    geometry = platform0.get("geometry").getAsJsonObject();
                                    JsonElement routeTypes = platform0.get("route_types");
                                    if (routeTypes != null) {
                                        JsonArray transportArray = routeTypes.getAsJsonArray();
                                        if (transportArray != null) {
                                            // Each route type is trimmed and mapped through
                                            // SpanUtils.mapRouteType, and values that are empty
                                            // before or after mapping are dropped.
                                            for (JsonElement t : transportArray) {
                                                String tString = t.getAsString();
                                                if (!TextUtils.isEmpty(tString)) {
                                                    tString = SpanUtils.mapRouteType(tString.trim());
                                                    if (!TextUtils.isEmpty(tString)) {
                                                        transport.add(tString);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (geometry != null) {
                    // A geometry whose selection is not a POINT still yields (0,0), so such an
                    // item is kept rather than skipped.
                    position = parsePosition(geometry);
                }

                // Reached only when no geometry was found and no branch point was read.
                if (position == null) {
                    continue;
                }

                // The type is fixed here, and a building that only gets a point name in the
                // fallback below is then typed as POINT.
                SuggestedAddress.AddressType addressType;
                // Precedence: any point name gives POINT, then a house number gives HOUSE, else
                // STREET. For example, a branch at "Lenina 5" is a POINT, while a bare building
                // there is a HOUSE.
                if (pointName != null) {
                    addressType = SuggestedAddress.AddressType.POINT;
                } else if (houseNumber != null) {
                    addressType = SuggestedAddress.AddressType.HOUSE;
                } else {
                    addressType = SuggestedAddress.AddressType.STREET;
                }

                if (streetName == null && houseNumber == null && pointName == null && itemType.equalsIgnoreCase("building")) {
                    if (item.has("name")) {
                        pointName = item.get("name").getAsString();
                    } else {
                        // If full_name is also missing, this throws and the item is dropped by the
                        // catch below.
                        pointName = item.get("full_name").getAsString();
                    }
                    addressType = SuggestedAddress.AddressType.POINT;
                }

                // The first type comes from the name/number precedence above; the second is the
                // raw-type category from toAddressType.
                SuggestedAddressDoubleGis a = new SuggestedAddressDoubleGis(streetName, houseNumber,
                        cityName, pointName, districtName, locality, isCityDistrict, position, addressType,
                        GeocodingRouter.GeoProviderType.DOUBLE_GIS, toAddressType(itemType));

                // Transport is set only when at least one station route type survived mapping.
                if (!transport.isEmpty()) {
                    a.setTransport(transport);
                }
                addresses.add(a);

            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        return addresses;
    }
}
