/*
 * Runs the start-up service-group load through VtmGroupLoader. It checks that the city names
 * across all of the group's entries include Moscow and Kazan, and that with the server stopped the
 * load throws a plain IOException.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** Start-up's service-group load, over HTTPS against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VtmGroupLoaderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void loadsTheServiceGroupWithItsCities() throws Exception {
        AppDriver.startServer();
        VtmGroupInfo group = VtmGroupLoader.loadVtmGroupInfo();
        List<String> cities = new ArrayList<>();
        // Cities are gathered across every entry of the group, so the test passes whichever entry
        // holds each city.
        for (VtmInfo vtm : group.getVtmList()) {
            for (CityInfo city : vtm.getCities()) {
                cities.add(city.getName());
            }
        }
        assertTrue(cities.toString(), cities.contains("Moscow"));
        assertTrue(cities.toString(), cities.contains("Kazan"));
    }

    @Test
    public void failsWhenTheServerIsDown() {
        // Stopping before any start leaves nothing to connect to.
        TaxiServerStub.stop();
        try {
            VtmGroupLoader.loadVtmGroupInfo();
            fail("loaded without a server");
        } catch (IOException expected) {
            // The check compares the exact class, so a subclass of IOException would fail it.
            assertEquals(IOException.class, expected.getClass());
        }
    }
}
