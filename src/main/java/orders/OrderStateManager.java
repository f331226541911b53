package orders;

import customization.FeatureConfig;

/**
 * The extra options the company's order form offers beside payment and requirements: driving the
 * client's own car, saying what the client carries, and travelling with animals. Each is offered
 * when the company's customization switches it on.
 */
public class OrderStateManager {

    private static final OrderStateManager INSTANCE = new OrderStateManager();

    private OrderStateManager() {
    }

    public static OrderStateManager getInstance() {
        return INSTANCE;
    }

    /** A driver may be ordered for the client's own car. */
    public boolean hasPersonalCarOption() {
        return FeatureConfig.getInstance().getBoolean("personal_car_option");
    }

    /** The client may say what it carries (luggage, bulky things). */
    public boolean hasCargoOption() {
        return FeatureConfig.getInstance().getBoolean("cargo_option");
    }

    /** The client may say it travels with animals. */
    public boolean hasAnimalsOption() {
        return FeatureConfig.getInstance().getBoolean("animals_option");
    }
}
