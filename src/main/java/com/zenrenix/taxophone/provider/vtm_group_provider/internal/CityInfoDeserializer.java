/*
 * Gson adapter that builds a CityInfo from one city JSON object. The id, name and visible flag are
 * read directly, while the centre circle and the boundary polygon go through helpers that return
 * null on malformed data instead of failing the whole city. The list position is optional and set
 * only when present.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import geo.GeoPoint;
import geo.GeoPolygon;

import java.lang.reflect.Type;

class CityInfoDeserializer implements JsonDeserializer<CityInfo> {
    @Override
    public CityInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        CityInfo cityInfo = new CityInfo();

        // These three fields are required: JsonObject.get returns null for a missing member, and
        // the following getAs call then throws a NullPointerException that leaves deserialize.
        cityInfo.setGeoObjectId(jsonObject.get("id").getAsInt());
        cityInfo.setName(jsonObject.get("name").getAsString());
        cityInfo.setVisible(jsonObject.get("visible").getAsBoolean());
        cityInfo.setCityCircle(parseCityCircle(jsonObject));
        // A missing "ranges" member reaches parsePolygon as null, where size() throws inside its
        // try and the polygon becomes null.
        cityInfo.setPolygon(parsePolygon(jsonObject.getAsJsonArray("ranges")));
        JsonElement position = jsonObject.get("position_in_list");
        // When the member is absent or not a primitive, setPosition is not called and CityInfo
        // keeps whatever position it had on construction.
        if (position != null && position.isJsonPrimitive()) {
            cityInfo.setPosition(position.getAsInt());
        }

        return cityInfo;
    }

    private CityInfo.CityCircle parseCityCircle(JsonObject jsonObject) {
        try {
            JsonElement jsonLatitude = jsonObject.get("latitude");
            JsonElement jsonLongitude = jsonObject.get("longitude");
            JsonElement jsonRadius = jsonObject.get("radius");
            JsonElement jsonCompanyRadius = jsonObject.get("company_radius");
            // Absent members fall back to 0: an object with latitude and longitude but no radius
            // fields yields a circle with radius 0 and company radius 0.
            return new CityInfo.CityCircle(jsonLatitude != null ? jsonLatitude.getAsDouble() : 0d,
                    jsonLongitude != null ? jsonLongitude.getAsDouble() : 0d,
                    jsonRadius != null ? jsonRadius.getAsInt() : 0,
                    jsonCompanyRadius != null ? jsonCompanyRadius.getAsInt() : 0);
        } catch (JsonParseException | NullPointerException e) {
            // Only JsonParseException and NullPointerException are turned into a null circle here.
            return null;
        }
    }

    private GeoPolygon parsePolygon(JsonArray jsonRanges) {
        try {
            // The array gets one slot per range entry, and each entry must be an object with "lat"
            // and "lon".
            GeoPoint[] points = new GeoPoint[jsonRanges.size()];
            for (int rangeIndex = 0; rangeIndex < jsonRanges.size(); ++rangeIndex) {
                JsonObject rangeObject = jsonRanges.get(rangeIndex).getAsJsonObject();
                double latitude = rangeObject.get("lat").getAsDouble();
                double longitude = rangeObject.get("lon").getAsDouble();
                points[rangeIndex] = new GeoPoint(latitude, longitude);
            }
            return new GeoPolygon(points);
        } catch (JsonParseException | NullPointerException e) {
            // One bad point discards the whole polygon: for [{"lat":1,"lon":2},{"lat":3}] the
            // second get("lon") returns null, getAsDouble throws, and null is returned rather than
            // a one-point polygon.
            return null;
        }
    }
}
