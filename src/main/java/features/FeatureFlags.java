package features;

import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Flowable;

/**
 * The company's switches for address entry, distances and checks, read from its customization
 * each time they are asked for.
 */
public final class FeatureFlags {
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    /** Whether the service works now (customization work status Ok), now and on every change. */
    public Flowable<Boolean> observeFlag() {
        return FeatureConfig.getInstance().observeCustomization()
                .map(customization -> customization.getWorkStatus() == Customization.WorkStatus.Ok)
                .distinctUntilChanged();
    }

    /** An address may be typed in as free text, without picking a found one. */
    public static boolean isFreeTextAddressAllowed() {
        return FeatureConfig.getInstance().getBoolean("free_text_address_allowed");
    }

    /** The destination may be typed in as free text. */
    public static boolean isFreeTextDestinationAllowed() {
        return FeatureConfig.getInstance().getBoolean("free_text_destination_allowed");
    }

    /** An order may have an address without a title or position. */
    public static boolean isEmptyAddressAllowed() {
        return FeatureConfig.getInstance().getBoolean("empty_address_allowed");
    }

    /** The String.format pattern distances are written with, or null for the default. */
    public static String getNumberFormat() {
        final Customization customization = FeatureConfig.getInstance().getCustomization();
        final String format = customization != null ? customization.getStringCustomization("distance_format") : null;
        return format != null && !format.isEmpty() ? format : null;
    }

    /** Distances are shown in miles rather than kilometres. */
    public static boolean useMiles() {
        return FeatureConfig.getInstance().getBoolean("use_miles");
    }

    /** Every address of an order must have a position. */
    public static boolean isStrictCoordinatesCheck() {
        return FeatureConfig.getInstance().getBoolean("strict_coordinates_check");
    }

    /** The stops of an order must have a position. */
    public static boolean isStrictStopsCoordinatesCheck() {
        return FeatureConfig.getInstance().getBoolean("strict_stops_coordinates_check");
    }

    /** Cost estimates count as the final price unless the crew type says otherwise. */
    public static boolean isEstimateFinalByDefault() {
        return FeatureConfig.getInstance().getBoolean("estimate_is_final");
    }
}
