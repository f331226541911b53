package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * A company (entity) client on the finish screen picks the company account and asks
 * for an invoice to top it up; an empty amount is refused first, then the invoice is sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderInvoiceTest {
    private static final String PHONE = "79001230012";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aCompanyClientSendsAnInvoiceFromTheFinishScreen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        JsonObject account = server.<JsonArray>table("clients").get(PHONE).get(0).getAsJsonObject();
        account.addProperty("client_type", "entity");
        account.addProperty("email", "office@example.com");
        SignedIn.as(PHONE);
        FinishRunUp.cardAndQuickTrip(server, PHONE);
        AppDriver driver = FinishRunUp.orderByCardToTheFinish();
        // The company account chosen, the invoice link shows; the sheet is filled and sent at once,
        // before the screen's next order poll (every 5 s) closes the payment step.
        driver.step("tapText:Company account");
        driver.step("tap:finish_payment_invoice_link");
        Map<String, JsonObject> invoices = server.table("invoices");
        driver.step("type:invoice_amount=");
        driver.step("tap:invoice_send_button");
        assertTrue(driver.texts().toString(), driver.texts().contains("Enter an amount above zero"));
        assertEquals(0, invoices.size());
        driver.step("type:invoice_amount=1500");
        driver.step("tap:invoice_send_button");
        for (int i = 0; i < 20 && invoices.isEmpty(); i++) {
            driver.wait(100);
        }
        assertEquals(1, invoices.size());
        JsonObject invoice = invoices.values().iterator().next();
        assertEquals(account.get("id").getAsInt(), invoice.get("client_id").getAsInt());
        assertEquals(1500.0, invoice.get("amount").getAsDouble(), 0.001);
    }
}
