package orders;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * Issue 8 job 7: an edit of the created order (comment, phone, flight number) is built from the
 * created order's time and accepted by the server, which keeps the edit; the order keeps its time.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theEditIsAcceptedWithTheOrdersTime() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234571");
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:2000");
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        String time = order.get("source_time_iso8601").getAsString();

        // The editors work on a copy of the order's edit and hand it back (OrderContentView).
        OrderManager2 manager = OrderManager2.getInstance();
        manager.createUpdatedOrder();
        UpdatedOrder edit = new UpdatedOrder(manager.getUpdatedOrder());
        edit.setComment("Gate 3, blue door");
        edit.setPhoneToDial("79005550000");
        edit.setFlightNumber("SU 1234");
        assertEquals(UpdatedOrder.SUCCESS, manager.updateOrder(edit).blockingGet().code);

        assertEquals(time, order.get("source_time_iso8601").getAsString());
        // The edit's fields reach the server, not only the order's id.
        assertEquals("Gate 3, blue door", order.get("comment").getAsString());
        assertEquals("79005550000", order.get("phone_to_dial").getAsString());
        assertEquals("SU 1234", order.get("flight_number").getAsString());
    }
}
