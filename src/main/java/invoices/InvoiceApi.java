package invoices;

import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import invoice.InvoiceSender;

/** Invoices for topping up the client's cashless account. */
public final class InvoiceApi {
    private InvoiceApi() {
    }

    /** True when the server made the invoice; a rejected one throws InvoiceSender.InvoiceRejectedException. */
    public static Boolean create(CreateInvoiceParam params) throws Exception {
        return InvoiceSender.createInvoice(params);
    }
}
