package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import harness.AppDriver;
import harness.SignedIn;
import payment.PaymentManager;
import stubserver.TaxiServerStub;

/**
 * Tips: after a trip paid in cash the finish screen's tips panel (the tips
 * requirement of the order's crew group) takes an amount by its plus button (two steps of 50) and
 * pays it by the stored card at the gateway, its page passed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderTipsTest {
    private static final String PHONE = "79001230021";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void tipsChosenOnTheFinishScreenArePaidByTheCard() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        FinishRunUp.cardAndQuickTrip(server, PHONE);
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        driver.step("tapText:Not now");
        driver.wait(4000);
        PaymentManager.getInstance().loadStoredCards(true).blockingGet();
        // The card is kept for the tips; the trip itself is paid in cash.
        PaymentManager.getInstance().getOptions().setUseCash();
        driver.step("order:55.7575,37.6130>55.7520,37.6175");
        for (int i = 0; i < 60 && !(driver.current() instanceof FinishOrderActivity); i++) {
            driver.wait(250);
        }
        driver.wait(2000);
        driver.waitFor(() -> driver.current() != null && driver.texts().contains(driver.current().getString(R.string.finish_completion_award_link)), 15000);
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(driver.current().getString(R.string.finish_completion_award_link)));
        // The closing view asks to rate the app; the client puts it off.
        driver.step("tapText:Later");
        driver.step("tap:finish_completion_award_link");
        driver.step("tap:finish_completion_award/value_plus");
        driver.step("tap:finish_completion_award/value_plus");
        driver.step("tap:finish_completion_action_button");
        for (int i = 0; i < 40 && !(driver.current() instanceof PaymentAuthActivity); i++) {
            driver.wait(250);
        }
        driver.step("page:");
        String paid = driver.current().getString(R.string.award_success_msg);
        for (int i = 0; i < 40 && !driver.texts().contains(paid); i++) {
            driver.wait(250);
        }
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(paid));
        JsonObject tips = server.<JsonObject>table("refills").values().iterator().next();
        assertEquals("tips", tips.get("type").getAsString());
        assertEquals("card-1", tips.getAsJsonObject("attributes").get("card_id").getAsString());
        assertEquals(100.0, tips.getAsJsonObject("attributes").get("amount").getAsDouble(), 0.001);
        assertEquals("success", tips.getAsJsonObject("attributes").get("status").getAsString());
    }
}
