/*
 * Holds one crew group as Gson reads it from the server's JSON, on top of Translatable, whose name
 * field setName writes. It offers the checks the order screens use, and the kind of group comes
 * from crewGroupProperties, where a missing value counts as normal. Two static methods draw tinted
 * car pictures from the app's drawables by a map icon number and need no instance. Groups compare
 * equal by id and the fake flag, so a reloaded list still matches a group chosen earlier.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.core.models.Translatable;

/**
 * A crew group (tariff) of the city, as the server lists it ("crew_groups"): its kind, costs,
 * auction limits and the flags that decide how the order screens treat it.
 */
@Keep
public class CrewType extends Translatable {

    /**
     * An Integer, so it is null when the key is absent; equals then treats two groups without ids
     * as the same if their fake flags match.
     */
    @SerializedName("id")
    private Integer crewTypeId;
    @SerializedName("index")
    private int index;
    @SerializedName("img_path")
    private String imgPath;
    @SerializedName("crew_map_icon_id")
    private int crewMapIconId;
    @SerializedName("html_tariff_info")
    private String htmlTariffInfo;
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("min_cost_for_km_format")
    private String minCostForKmFormat;
    @SerializedName("cars")
    private String cars;
    @SerializedName("client_agreement_offer_url")
    private String agreementOfferUrl;
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    @SerializedName("show_estimate")
    private boolean showEstimate;
    @SerializedName("hidden")
    private boolean hidden;
    /**
     * Marks special transport. CrewTypeProvider hides such groups from clients without
     * canUseJaldaTo, and it borrows the name of one of them for the choice stored under id -100.
     */
    @SerializedName("is_special_transport")
    private boolean jaldaTo;
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;
    @SerializedName("auction_cost_step")
    private double auctionCostStep;
    @SerializedName("min_auction_cost")
    private double minAuctionCost;
    @SerializedName("max_auction_cost")
    private double maxAuctionCost;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    /**
     * Null when the key is missing or its value matches no constant, and isNormalType counts null
     * as normal.
     */
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;
    /**
     * 0 when absent; any positive id places the group inside a super group.
     */
    @SerializedName("super_group_id")
    private int superGroupId;
    /**
     * This field has no SerializedName, so Gson fills it only from a key literally named "fake".
     * The flag also keeps such a group from equalling a server group with the same id.
     */
    private boolean fake;

    public enum CrewGroupProperties {
        @SerializedName("normal") NORMAL,
        @SerializedName("super_group") SUPER_GROUP,
        @SerializedName("partner") PARTNER,
        @SerializedName("frame_partner") FRAME_PARTNER,
        @SerializedName("buses") BUSES,
        @SerializedName("delivery") DELIVERY
    }

    /**
     * CrewTypeProvider.getJaldaToType uses this to give the special-transport choice its fixed id.
     */
    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * Writes the name field inherited from Translatable.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean canUseAuctionOrders() {
        return useAuctionOrders;
    }

    public boolean needToShowEstimate() {
        return showEstimate;
    }

    public boolean isSuperGroup() {
        return crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isInSuperGroup() {
        return superGroupId > 0;
    }

    public int getSuperGroupId() {
        return superGroupId;
    }

    public boolean isNormalType() {
        // A group without properties counts as normal, so isNormalOrBusType is also true for it.
        return crewGroupProperties == null || crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public boolean isBusType() {
        return crewGroupProperties == CrewGroupProperties.BUSES;
    }

    public boolean isNormalOrBusType() {
        return isNormalType() || isBusType();
    }

    public boolean isDeliveryType() {
        return crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    public boolean isPartnerType() {
        // Both PARTNER and FRAME_PARTNER count as partner groups.
        return crewGroupProperties == CrewGroupProperties.PARTNER || crewGroupProperties == CrewGroupProperties.FRAME_PARTNER;
    }

    /** The car picture of a crew group on the tariff cards: the 3D car art tinted by the group's icon number. */
    public static Bitmap get3DImage(int crewMapIconId) {
        return render(R.drawable.crew_type_3d, crewMapIconId);
    }

    /** The car marker of a crew group on the map. */
    public static Bitmap getMarkerImage(int crewMapIconId) {
        return render(R.drawable.crew_type_marker, crewMapIconId);
    }

    /**
     * Six tint colours, picked by the icon number modulo six.
     */
    private static final int[] ICON_COLORS = {0xFFFFC107, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, 0xFFF44336, 0xFF607D8B};

    private static Bitmap render(int drawableId, int crewMapIconId) {
        // mutate gives this drawable its own state, so the tint does not carry over to other uses
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(TaxophoneApplication.getApplication(), drawableId).mutate();
        // floorMod keeps the index in range for any number: icon 7 gives entry 1, and icon -1
        // gives entry 5.
        drawable.setTint(ICON_COLORS[Math.floorMod(crewMapIconId, ICON_COLORS.length)]);
        // A drawable without an intrinsic size reports -1, and createBitmap rejects a width or
        // height below 1, so both sizes are raised to at least 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw nothing; with them it fills the whole new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // Every call makes a new bitmap, and nothing is cached here.
        return bitmap;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public int getIndex() {
        return index;
    }

    public String getImgPath() {
        return imgPath;
    }

    public int getCrewMapIconId() {
        return crewMapIconId;
    }

    public String getHtmlTariffInfo() {
        return htmlTariffInfo;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmFormat() {
        return minCostForKmFormat;
    }

    public String getCars() {
        return cars;
    }

    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    /** The order form may decide the estimate is final for this group (the company's default). */
    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        return crewGroupProperties;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /**
     * The same group when the ids match: a list loaded again holds new objects for the groups the
     * client picked from before.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrewType)) return false;
        CrewType other = (CrewType) o;
        // Only the id and the fake flag decide, so a fake group and a server group that share an
        // id are different.
        return fake == other.fake && java.util.Objects.equals(crewTypeId, other.crewTypeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so groups work correctly as keys in
        // hash sets and maps.
        return java.util.Objects.hash(crewTypeId, fake);
    }

}
