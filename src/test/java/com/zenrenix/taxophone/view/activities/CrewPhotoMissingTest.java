package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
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
        AppDriver driver = CrewPhotoViewerTest.tapTheDriversPhoto(server);
        // The server's "No photo" shows its message only: no empty viewer (nor its spinner) over it.
        assertFalse(driver.view("select_crew_image_container").isShown());
        assertFalse(driver.view("select_crew_image").isShown());
    }
}
