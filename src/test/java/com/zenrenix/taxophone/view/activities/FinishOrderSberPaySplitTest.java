package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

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
 * Split: a family member's order (the payer's family account) paid on the finish
 * screen by the family payer's SberPay: the card part goes under the payer (createSplitPaymentSingle),
 * waits on the bank, and once the bank's client pays (the test's own call) the order closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderSberPaySplitTest {
    private static final String PAYER = "79001230043";
    private static final String MEMBER = "79001230044";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aFamilyMembersCardPartIsPaidByThePayersSberPay() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // The member's account: the payer's family account, paying by the payer's cards.
        JsonObject account = new JsonObject();
        account.addProperty("id", 2001);
        account.addProperty("name", "Family");
        account.addProperty("client_type", "individual");
        account.addProperty("is_family_account_for_simple_user", true);
        account.addProperty("payment_gate_owner_id", PAYER);
        account.addProperty("family_account_use_bank_card", true);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        server.<JsonArray>table("clients").put(MEMBER, accounts);
        SignedIn.as(MEMBER);
        AppDriver driver = FinishOrderSberPayTest.tripPaidBySberPay(server, PAYER);
        driver.wait(4000);
        JsonObject payment = server.<JsonObject>table("card_payments").values().iterator().next();
        assertEquals(PAYER, payment.get("_family_payer").getAsString());
        assertEquals("card-1", payment.get("card_id").getAsString());

        Bank.payNext();
        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        for (int i = 0; i < 60 && !"finished".equals(order.get("state").getAsString()); i++) {
            driver.wait(250);
        }
        assertEquals("finished", order.get("state").getAsString());
        assertEquals(2001, order.get("client_id").getAsInt());
    }
}
