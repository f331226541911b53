package models;

import java.util.Objects;

/**
 * A way to pay offered to a family member: a stored card's id, or "cash_less", "bonus",
 * "add_card", "add_sber". Two options with the same id are equal.
 */
public class PaymentOption {
    private final String id;

    public PaymentOption(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PaymentOption && Objects.equals(id, ((PaymentOption) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
