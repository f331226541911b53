package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** The crew's card on the order screen: a tap on the photo of a driver who has none tells so and opens no viewer. */
@RunWith(RobolectricTestRunner.class)
public class CrewPhotoMissingTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aDriverWithoutAPhotoOpensNoViewer() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.<JsonObject>table("crews").values().forEach(crew -> crew.remove("driver_photo"));
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        timing.put("crew_assigned", 1L);
        timing.put("moving_to_source_address", 2L);
        timing.put("crew_at_place", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234573");
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        timing.put("new", 1L);
        driver.step("wait:8000");
        driver.step("tap:available_crews_info_view/driver_photo");
        driver.step("wait:3000");
        // The server's "No photo" shows its message only: no empty viewer (nor its spinner) over it.
        assertFalse(driver.view("select_crew_image_container").isShown());
        assertFalse(driver.view("select_crew_image").isShown());
    }
}
