package companyinfo;

import android.location.Location;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Map;

/** Reads the parts of a stored company the screens show, and checks addresses against its area. */
public class TaxiCompanyInfoFormatter {

    public ChatsLinks toChatsLinks(Map<String, String> chats) {
        if (chats == null) {
            return new ChatsLinks(null, null, null);
        }
        return new ChatsLinks(chats.get("telegram"), chats.get("whatsapp"), chats.get("viber"));
    }

    /**
     * The phone whose title is the key (e.g. the office phone); else the company's first phone;
     * null when the company has none.
     */
    public String getPhone(TaxiCompanyTimestamped info, String key) {
        TaxiCompany company = info == null ? null : info.getTaxiCompany();
        if (company == null || company.getPhones().isEmpty()) {
            return null;
        }
        for (TaxiCompany.Phone phone : company.getPhones()) {
            if (phone != null && key != null && key.equalsIgnoreCase(phone.getTitle())) {
                return phone.getPhone();
            }
        }
        TaxiCompany.Phone first = company.getPhones().get(0);
        return first != null ? first.getPhone() : null;
    }

    public String getName(TaxiCompanyTimestamped info) {
        TaxiCompany company = info == null ? null : info.getTaxiCompany();
        return company == null ? null : company.getName();
    }

    /**
     * Whether an order from the address can be taken: the address must lie within radius metres
     * of the centre. The centre is the position given, else the city's centre; the radius, when 0
     * or less, is the city's company radius. Without a centre or a radius nothing limits the
     * address; an address without coordinates can't be checked and passes; no address fails.
     */
    public boolean checkAddress(AddressBeforeCreating address, CityInfo cityInfo, MapGeoPosition position, int radius) {
        if (address == null) {
            return false;
        }
        MapGeoPosition point = new MapGeoPosition(address);
        if (!point.withCoordinates()) {
            return true;
        }
        CityInfo.CityCircle circle = cityInfo != null ? cityInfo.getCityCircle() : null;
        double centerLat;
        double centerLon;
        if (position != null && position.withCoordinates()) {
            centerLat = position.getLatitude();
            centerLon = position.getLongitude();
        } else if (circle != null && circle.centerExists()) {
            centerLat = circle.getLatitude();
            centerLon = circle.getLongitude();
        } else {
            return true;
        }
        int limit = radius > 0 ? radius : (circle != null ? circle.getCompanyRadius() : 0);
        if (limit <= 0) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(centerLat, centerLon, point.getLatitude(), point.getLongitude(), distance);
        return distance[0] <= limit;
    }
}
