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

import bank.Bank;
import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * Issue 9 job 1, SberPay: an order paid by the client's SberPay (chosen in the ways to pay) ends its
 * trip unpaid; the finish screen's pay button asks the bank through the server, the payment waits
 * on the bank, which answers unpaid, so the order stays unpaid; once the bank's client pays (the
 * test's own call), the screen's poll of the payment finds it paid and the order closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderSberPayTest {
    private static final String PHONE = "79001230041";
    private static final String MEMBER = "79001230042";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void sberPayWaitsOnTheBankThenPaysTheOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        AppDriver driver = tripPaidBySberPay(server, PHONE);
        driver.wait(8000);

        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        JsonObject payment = server.<JsonObject>table("card_payments").values().iterator().next();
        assertEquals(FinishOrderActivity.class, driver.current().getClass());
        assertEquals("calc_completed", order.get("state").getAsString());
        assertEquals("in_progress", payment.get("status").getAsString());
        assertEquals(1, server.table("gpay_transactions").size());

        Bank.payNext();
        String rate = driver.current().getString(com.zenrenix.taxophone.R.string.finish_order_rating_comment);
        for (int i = 0; i < 80 && !driver.texts().contains(rate) && !(driver.current() instanceof MainActivity); i++) {
            driver.wait(250);
        }
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(rate) || driver.current() instanceof MainActivity);
        assertEquals("success", payment.get("status").getAsString());
        assertEquals("finished", order.get("state").getAsString());
        assertTrue(order.get("card_pay_used").getAsBoolean());
    }

    /** Split: a family member's order paid by the family payer's SberPay, under the payer (createSplitPaymentSingle). */
    @Test
    public void aFamilyMembersCardPartIsPaidByThePayersSberPay() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        JsonObject account = new JsonObject();
        account.addProperty("id", 2001);
        account.addProperty("name", "Family");
        account.addProperty("client_type", "individual");
        account.addProperty("is_family_account_for_simple_user", true);
        account.addProperty("payment_gate_owner_id", PHONE);
        account.addProperty("family_account_use_bank_card", true);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        server.<JsonArray>table("clients").put(MEMBER, accounts);
        SignedIn.as(MEMBER);
        AppDriver driver = tripPaidBySberPay(server, PHONE);
        Bank.payNext();
        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        for (int i = 0; i < 60 && !"finished".equals(order.get("state").getAsString()); i++) {
            driver.wait(250);
        }
        JsonObject payment = server.<JsonObject>table("card_payments").values().iterator().next();
        assertEquals("finished", order.get("state").getAsString());
        assertEquals(2001, order.get("client_id").getAsInt());
        assertEquals(PHONE, payment.get("_owner").getAsString());
        assertEquals("card-1", payment.get("card_id").getAsString());
    }

    /** The payer's SberPay (bound; PaymentOptionsSberPayTest binds one) chosen, a trip to its end, Pay tapped. */
    private static AppDriver tripPaidBySberPay(TaxiServerStub server, String payer) throws Exception {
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
