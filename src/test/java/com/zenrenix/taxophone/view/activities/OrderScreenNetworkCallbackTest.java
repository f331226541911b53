/*
 * Checks that the order screen registers a network callback while it is in front and drops it once
 * another screen starts over it. A helper reads Robolectric's shadow of the ConnectivityManager
 * and looks for any callback whose class is nested in SelectCrewActivity. The test makes an order
 * and waits for the order screen before the first check. It then starts the current orders screen
 * and checks again.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** The order screen follows the network while it is started, and lets go of it when another screen covers it. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenNetworkCallbackTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * A callback counts as the order screen's when its class name starts with SelectCrewActivity's
     * name plus "$", which matches its nested and anonymous classes.
     */
    private static boolean orderScreenFollowsNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        return shadowOf(manager).getNetworkCallbacks().stream()
                .anyMatch(callback -> callback.getClass().getName().startsWith(SelectCrewActivity.class.getName() + "$"));
    }

    @Test
    public void theNetworkCallbackGoesWhenTheScreenStops() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234573");
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:3000");
        // The order screen must be in front before the first check, or the callback would not be
        // registered yet.
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity, 15000);
        assertTrue(orderScreenFollowsNetwork());
        driver.step("start:com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity");
        // One second after the current orders screen starts, the order screen has stopped, so its
        // callback is expected to be gone.
        driver.step("wait:1000");
        assertFalse(orderScreenFollowsNetwork());
    }
}
