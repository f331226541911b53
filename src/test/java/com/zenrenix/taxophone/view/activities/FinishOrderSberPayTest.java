package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bank.Bank;
import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * SberPay: an order paid by the client's SberPay (chosen in the ways to pay) ends its
 * trip unpaid; the finish screen's pay button asks the bank through the server, the payment waits
 * on the bank, which answers unpaid, so the order stays unpaid; once the bank's client pays (the
 * test's own call), the screen's poll of the payment finds it paid and the order closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderSberPayTest {
    private static final String PHONE = "79001230041";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void sberPayWaitsOnTheBankThenPaysTheOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        AppDriver driver = tripPaidBySberPay(server, PHONE);
        Activity screen = driver.current();
        driver.wait(8000);

        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        JsonObject payment = server.<JsonObject>table("card_payments").values().iterator().next();
        // Unpaid: the screen still waits on the payment.
        int from = driver.log().size();
        driver.printScreen();
        String paying = driver.current().getString(com.zenrenix.taxophone.R.string.activity_finish_order_payment_progress);
        assertTrue(driver.log().subList(from, driver.log().size()).contains("   [dialog] " + paying));
        assertEquals("calc_completed", order.get("state").getAsString());
        assertEquals("in_progress", payment.get("status").getAsString());
        assertEquals(1, server.table("gpay_transactions").size());

        Bank.payNext();
        // Paid: the finish screen where Pay was tapped shows its closing view.
        for (int i = 0; i < 80 && !closing(screen); i++) {
            driver.wait(250);
        }
        assertTrue(closing(screen));
        assertEquals("success", payment.get("status").getAsString());
        assertEquals("finished", order.get("state").getAsString());
        assertTrue(order.get("card_pay_used").getAsBoolean());
    }

    private static boolean closing(Activity screen) {
        ViewGroup content = screen.findViewById(com.zenrenix.taxophone.R.id.finish_order_content_container);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof FinishOrderCompletionView;
    }

    /** The payer's SberPay (bound; PaymentOptionsSberPayTest binds one) chosen, a trip to its end, Pay tapped. */
    static AppDriver tripPaidBySberPay(TaxiServerStub server, String payer) throws Exception {
        server.table("payment_config").put("sber_pay_off", false);
        server.table("payment_config").put("payment_method", "push");
        FinishRunUp.cardAndQuickTrip(server, payer);
        server.<JsonObject>table("cards").get("card-1").addProperty("aggregator_type", "sberPay");
        server.<JsonObject>table("cards").get("card-1").addProperty("family_available", true);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        driver.step("start:PaymentOptionsActivity");
        driver.wait(1500);
        driver.step("tapText:∗∗∗∗ ∗∗∗∗ ∗∗∗∗ 1111");
        driver.step("back");
        driver.step("order:55.7575,37.6130>55.7520,37.6175");
        for (int i = 0; i < 60 && !(driver.current() instanceof FinishOrderActivity); i++) {
            driver.wait(250);
        }
        assertEquals(FinishOrderActivity.class, driver.current().getClass());
        driver.step("tap:finish_payment_pay_button");
        return driver;
    }
}
