package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * The crews' lists for the order the order screen made: once a list is loaded the panel takes
 * the touches again, so it can be dragged by its content as before the load.
 */
@RunWith(RobolectricTestRunner.class)
public class CrewListPanelDragTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void thePanelIsDraggableOnceTheCrewsAreListed() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234574");
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:4000");
        driver.waitFor(() -> driver.texts().contains("A101AA") && driver.texts().contains("B202BB"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("A101AA") && driver.texts().contains("B202BB"));
        assertTrue(SelectCrewActivity.interceptLayoutOf((SelectCrewActivity) driver.current()).isInterceptable());
    }
}
