package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * By card: an order paid by the chosen card ends its trip unpaid, the finish screen's
 * pay button pays it at the card gateway (its page passed), and the order, paid, closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderCardPaymentTest {
    private static final String PHONE = "79001230011";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void thePayButtonPaysTheOrderByCard() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        FinishRunUp.cardAndQuickTrip(server, PHONE);
        AppDriver driver = FinishRunUp.orderByCardToTheFinish();

        assertEquals(FinishOrderActivity.class, driver.current().getClass());
        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        assertEquals("calc_completed", order.get("state").getAsString());
        driver.step("tap:finish_payment_pay_button");
        for (int i = 0; i < 40 && !(driver.current() instanceof PaymentAuthActivity); i++) {
            driver.wait(250);
        }
        driver.step("page:");
        // Paid at the gateway, the order closes; the screen learns it from whichever of its card
        // payment and order polls answers first, then shows the closing view (or, when the order
        // poll saw it closed, the main screen).
        String rate = driver.current().getString(com.zenrenix.taxophone.R.string.finish_order_rating_comment);
        for (int i = 0; i < 80 && !driver.texts().contains(rate) && !(driver.current() instanceof MainActivity); i++) {
            driver.wait(250);
        }
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(rate) || driver.current() instanceof MainActivity);
        // Paid, the order can no longer be cancelled.
        assertTrue(driver.current() instanceof MainActivity || !driver.texts().contains(driver.current().getString(com.zenrenix.taxophone.R.string.finish_completion_cancel_link)));
        assertEquals("finished", order.get("state").getAsString());
        assertTrue(order.get("card_pay_used").getAsBoolean());
        JsonObject payment = server.<JsonObject>table("card_payments").values().iterator().next();
        assertEquals("success", payment.get("status").getAsString());
        assertEquals("card-1", payment.get("card_id").getAsString());
        assertEquals(order.getAsJsonObject("bill").get("bank_card_sum").getAsDouble(), payment.get("amount").getAsDouble(), 0.001);
    }
}
