/*
 * Static accessors that read named settings from the FeatureConfig singleton, calling
 * getInstance() on every call with no caching in this class, so each result reflects the
 * configuration at call time. Settings that become a duration, radius or count are clamped below
 * at zero with Math.max. The two filter integers and all boolean flags are returned exactly as
 * stored.
 */
package app.cyvabex;

import customization.FeatureConfig;

public abstract class CyvaBex {

    /**
     * The stored value is treated as seconds and multiplied by 1000L, which widens it to long
     * before the multiply so a large int cannot overflow; a setting of 30 gives 30000, and -5
     * gives -5000, which Math.max turns into 0.
     */
    public static long getUpdateIntervalMillis() {
        return Math.max(FeatureConfig.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1000L, 0L);
    }

    /**
     * Not clamped, so a negative stored value reaches callers unchanged, unlike the count and
     * radius getters.
     */
    public static int getCrewClassFilter() {
        return FeatureConfig.getInstance().getInt("crew_class_filter");
    }

    public static double getCrewDisplayRadius() {
        // A negative radius such as -2.5 becomes 0.0; Math.max passes NaN through as NaN.
        return Math.max(FeatureConfig.getInstance().getDouble("crew_display_radius"), 0.0);
    }

    public static int getCrewStateFilter() {
        return FeatureConfig.getInstance().getInt("crew_state_filter");
    }

    public static int getMaxDriverMap() {
        // A negative configured count becomes 0, so callers always get a value of zero or more.
        return Math.max(FeatureConfig.getInstance().getInt("max_driver_map"), 0);
    }

    public static boolean isAddDriversToBlacklistAllowed() {
        return FeatureConfig.getInstance().getBoolean("allow_add_drivers_to_blacklist");
    }

    public static boolean isAddDriversToFavoritesAllowed() {
        return FeatureConfig.getInstance().getBoolean("allow_add_drivers_to_favorites");
    }

    public static boolean isChooseCrewAllowed() {
        return FeatureConfig.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isCarPhotoAllowed() {
        return FeatureConfig.getInstance().getBoolean("car_photo_allowed");
    }

    public static boolean isDriverPhotoAllowed() {
        return FeatureConfig.getInstance().getBoolean("driver_photo_allowed");
    }

    public static boolean isCollapseVehicleList() {
        return FeatureConfig.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isHideCrewsOnAutosearchScreen() {
        return FeatureConfig.getInstance().getBoolean("hide_crews_on_autosearch_screen");
    }

    public static boolean isShowCarsOnSelectionScreen() {
        return FeatureConfig.getInstance().getBoolean("show_cars_on_selection_screen");
    }

    public static boolean isShowAllCrewsOnMainScreen() {
        return FeatureConfig.getInstance().getBoolean("show_all_crews_on_main_screen");
    }

    public static boolean isShowDriversRating() {
        return FeatureConfig.getInstance().getBoolean("show_drivers_rating");
    }
}
