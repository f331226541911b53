package com.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * A search for the houses of one street: the user picked a street from the suggestions and now
 * types the house. It keeps the street as it was suggested, its city and the house typed so far.
 */
public class AddressForOnlyHousesSearch {

    private String cityName;
    private String originalStreetName;
    private String houseNameIfHas;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }

    /** The house typed after the street; null while none is typed. */
    public String getHouseNameIfHas() {
        return houseNameIfHas;
    }

    public void setHouseNameIfHas(String houseNameIfHas) {
        this.houseNameIfHas = houseNameIfHas;
    }
}
