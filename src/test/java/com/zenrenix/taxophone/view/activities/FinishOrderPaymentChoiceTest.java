/*
 * Runs a card order to the finish screen through FinishRunUp and confirms the error title is not
 * shown yet. It then makes /api/payOrder fail with a closed-order ApiError and calls
 * onPaymentTypeSelected(CASH) directly. Finally it waits for the error title to appear.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.OrdersArea;
import stubserver.TaxiServerStub;

/**
 * A way to pay chosen on the finish screen whose sums the server refuses to save is told to the
 * client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderPaymentChoiceTest {
    private static final String PHONE = "79001230021";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aChoiceWhoseSumsFailToSaveShowsTheError() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        FinishRunUp.cardAndQuickTrip(server, PHONE);
        AppDriver driver = FinishRunUp.orderByCardToTheFinish();
        assertEquals(FinishOrderActivity.class, driver.current().getClass());
        driver.wait(1000);
        String error = driver.current().getString(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title);
        // Baseline check: if the title were already on screen, the final assertion would prove
        // nothing.
        assertTrue(String.join("|", driver.texts()), !driver.texts().contains(error));

        // The route is swapped only after the finish screen is up, so the run-up's own payment
        // calls still get the stub's normal handler.
        server.route("/api/payOrder", req -> {
            throw new TaxiServerStub.ApiError(OrdersArea.ERROR_ORDER_CLOSED, "the order is closed");
        });
        ((FinishOrderActivity) driver.current()).onPaymentTypeSelected(PaymentOptionsListView.PaymentType.CASH);
        // Polls the visible texts for up to 5 seconds while the failed save reaches the screen.
        driver.waitFor(() -> driver.texts().contains(error), 5000);
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(error));
    }
}
