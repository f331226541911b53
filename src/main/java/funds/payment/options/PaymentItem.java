package funds.payment.options;

/**
 * A way to top up chosen on the funds-filling screen: a stored card's id, or one of "google_pay",
 * "add_card", "add_sber", "add_sbp"; "" means none chosen yet, "update" that the cards are
 * reloading.
 */
public class PaymentItem {
    private final String id;

    public PaymentItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
