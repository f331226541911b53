package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import orders.OrderManager2;
import stubserver.TaxiServerStub;

/** As the start command runs it: ordered, followed to its end, rated on the finish screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderToFinishScreenTest {
    private static final String PHONE = "79001230009";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /** The start command's path: an order from the main screen's order step runs to its end, is rated and left. */
    @Test
    public void anOrderRunsToTheFinishScreenAndIsRated() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        FinishRunUp.quickTrip(server);
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // Past the guides the main screen's pin takes the phone's place as the pickup.
        driver.step("tapText:Not now");
        driver.waitFor(() -> OrderManager2.getInstance().getDraftDeparture() != null, 15000);
        assertEquals("Тверская улица, 7", OrderManager2.getInstance().getDraftDeparture().getTitle());
        driver.step("order:55.7575,37.6130>55.7520,37.6175");
        driver.waitFor(() -> driver.current() instanceof FinishOrderActivity, 30000);

        assertEquals(FinishOrderActivity.class, driver.current().getClass());
        Map<String, JsonObject> table = server.table("orders");
        JsonObject order = table.values().iterator().next();
        assertEquals("finished", order.get("state").getAsString());
        String total = String.valueOf(Math.round(order.getAsJsonObject("bill").get("total_sum").getAsDouble()));
        driver.waitFor(() -> String.join("|", driver.texts()).contains(total), 5000);
        assertTrue(String.join("|", driver.texts()), String.join("|", driver.texts()).contains(total));
        // The closing view asks to rate the app; the client puts it off.
        driver.step("tapText:Later");
        driver.step("drag:finish_completion_rating=1000,0");
        assertEquals(5, OrderManager2.getInstance().getFeedbackRating());
        driver.step("tap:finish_completion_done_button");
        assertEquals(MainActivity.class, driver.current().getClass());
        // The ended order's draft is dropped; the next order's pickup is the pin's place again.
        driver.waitFor(() -> OrderManager2.getInstance().getDraftDeparture() != null, 15000);
        assertNotNull("the pin's place is geocoded", OrderManager2.getInstance().getDraftDeparture());
        assertEquals("Тверская улица, 7", OrderManager2.getInstance().getDepartureAddress().getTitle());
    }

    /** Runs after the first (names in order): a low rating's Comment opens the ended order's history entry. */
    @Test
    public void theLowRatingsCommentOpensTheOrdersHistory() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as("79001230019");
        FinishRunUp.quickTrip(server);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        driver.step("order:55.7575,37.6130>55.7520,37.6175");
        driver.waitFor(() -> driver.current() instanceof FinishOrderActivity, 30000);
        // The app's rating was asked for in the first case, so no prompt covers this closing view.
        driver.step("drag:finish_completion_rating=-40,0");
        driver.step("tapText:Comment");
        driver.wait(3000);
        driver.waitFor(() -> driver.current() instanceof com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity, 15000);
        assertEquals(com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity.class, driver.current().getClass());
    }
}
