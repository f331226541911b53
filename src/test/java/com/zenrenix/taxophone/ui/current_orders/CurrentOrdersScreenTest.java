package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import history.OrderFormatter;
import orders.OrderManager2;
import preferences.PreferenceStore;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** The current orders screen: the client's going order listed, and a tap opens it on the order screen. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersScreenTest {
    private static final String PHONE = "79001112255";

    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    @Test
    public void listsTheGoingOrderAndOpensIt() throws Exception {
        AppDriver.startServer();
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        PreferenceStore.setString("PreferdeCrewGroupType", "");
        // A crew takes the order a second after it is made, and keeps it.
        TaxiServerStub.get().table("order_timing").put("new", 1L);
        TaxiServerStub.get().table("order_timing").put("crew_assigned", 600L);
        OrderManager2 orders = OrderManager2.getInstance();
        AddressBeforeCreating pickup = new AddressBeforeCreating("Tverskaya 1");
        pickup.setLatitude(55.7575);
        pickup.setLongitude(37.6130);
        orders.setDepartureAddress(pickup);
        assertTrue(orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        long id = orders.getCreatedOrder().getOrderId();
        orders.resetCurrentOrder();
        // A pre-order is drafted since (the draft stays prior once it is made).
        orders.getUncreatedOrder().setDepartureTime(new java.util.Date(System.currentTimeMillis() + 120 * 60_000L));
        orders.setDepartureTimeNow(false);

        AppDriver driver = new AppDriver();
        driver.start(CurrentOrdersActivity.class, new Intent(RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class));
        driver.wait(2000);
        driver.waitFor(() -> ((ViewGroup) driver.view("current_orders_list")).getChildCount() == 1, 15000);
        ViewGroup list = (ViewGroup) driver.view("current_orders_list");
        assertEquals(1, list.getChildCount());
        // Its line is headed by when it was made.
        String made = TaxiServerStub.get().<JsonObject>table("orders").get(String.valueOf(id)).get("create_time").getAsString();
        assertTrue(driver.texts().toString(), driver.texts().contains(OrderFormatter.getInstance().formatDateHeader(OrderFormatter.getInstance().parseDate(made))));

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectCrewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, orders.getCreatedOrder().getOrderId());
        // The order opened is no pre-order: its screen says nothing of one.
        driver.start(SelectCrewActivity.class, opened);
        driver.wait(3000);
        assertTrue(driver.texts().toString(), driver.texts().stream().noneMatch(t -> t.startsWith("Pre-order accepted")));

        // Its crew shows; then, back, the drafted pre-order is made too: opened from the list, its
        // screen shows no crew, not the other order's.
        assertTrue(driver.waitFor(orders::isCrewAssigned, 15000));
        String car = orders.getCrewInfo().getCarNumber();
        assertTrue(driver.waitFor(() -> driver.texts().contains(car), 10000));
        driver.step("back");
        assertTrue(orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        long preOrder = orders.getCreatedOrder().getOrderId();
        driver.start(CurrentOrdersActivity.class, new Intent(RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class));
        driver.wait(2000);
        // The going order's line says when its crew arrives, within the minutes its screen gives.
        int minutes = TaxiServerStub.get().<JsonObject>table("orders").get(String.valueOf(id)).get("source_time_minutes").getAsInt();
        driver.waitFor(() -> driver.texts().stream().anyMatch(t -> t.matches("Arrives in \\d+ min")
                && Integer.parseInt(t.replaceAll("\\D", "")) >= 1 && Integer.parseInt(t.replaceAll("\\D", "")) <= minutes), 15000);
        assertTrue(driver.texts().toString(), driver.texts().stream().anyMatch(t -> t.matches("Arrives in \\d+ min")
                && Integer.parseInt(t.replaceAll("\\D", "")) >= 1 && Integer.parseInt(t.replaceAll("\\D", "")) <= minutes));
        driver.step("scroll:current_orders_list=1");
        driver.step("tapText:№ " + preOrder);
        driver.wait(3000);
        driver.waitFor(() -> orders.getCreatedOrder() != null && orders.getCreatedOrder().getOrderId() == preOrder, 15000);
        assertEquals(preOrder, orders.getCreatedOrder().getOrderId());
        assertTrue(driver.texts().toString(), !driver.texts().contains(car));
        // Both orders go on: the order screen's orders badge counts them.
        driver.waitFor(() -> "2".equals(((TextView) driver.view("orders_count")).getText().toString()), 15000);
        assertEquals("2", ((TextView) driver.view("orders_count")).getText().toString());
    }
}
