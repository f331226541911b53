package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A copy of the payment options for editing a created order: the changes stay in the copy until
 * the edit is saved (PaymentManager.saveOptions), so they are not kept on the device on the way.
 */
public class PaymentOptionsForEdit extends PaymentOptions {

    public PaymentOptionsForEdit(PaymentOptions options) {
        super(options);
    }

    @Override
    protected void saveChoice() {
        // The edit copy keeps its choice only in itself.
    }
}
