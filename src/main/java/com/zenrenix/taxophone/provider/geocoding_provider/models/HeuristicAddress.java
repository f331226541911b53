package com.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * A free-text address taken apart by rules: city, street, house and the house's part (a letter or
 * a building number). Parts not found stay empty, never null.
 */
public class HeuristicAddress {

    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city != null ? city : "";
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street != null ? street : "";
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house != null ? house : "";
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part != null ? part : "";
    }
}
