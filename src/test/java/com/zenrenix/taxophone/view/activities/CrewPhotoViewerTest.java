package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** The crew's card on the order screen: a tap on the driver's photo opens it in the viewer, its close icon closes it. */
@RunWith(RobolectricTestRunner.class)
public class CrewPhotoViewerTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theDriversPhotoOpensInTheViewerAndCloses() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        AppDriver driver = tapTheDriversPhoto(server);
        View photo = driver.view("select_crew_image");
        driver.waitFor(() -> photo.isShown() && photo.getHeight() > 0 && ((ImageView) photo).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap() != null, 15000);
        assertTrue(photo.isShown() && photo.getHeight() > 0);
        // The driver's picture itself, from the photo cache.
        assertNotNull(((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap());

        driver.step("tap:select_crew_image_close");
        driver.step("wait:1000");
        assertFalse(photo.isShown());
        assertFalse(driver.view("select_crew_image_container").isShown());
    }

    /** An order whose crew is found as its screen opens, and a tap on the driver's photo on the crew's card. */
    static AppDriver tapTheDriversPhoto(TaxiServerStub server) throws Exception {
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
        // The search ends a second after the order is made, counted once its screen is open: a crew
        // found before the screen opens brings a notice over it, which a loaded machine would meet.
        timing.put("new", 1L);
        driver.step("wait:8000");
        driver.step("tap:available_crews_info_view/driver_photo");
        driver.step("wait:3000");
        return driver;
    }
}
