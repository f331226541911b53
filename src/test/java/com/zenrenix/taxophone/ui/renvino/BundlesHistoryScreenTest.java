/*
 * Builds one bundle order through the app's own repositories against TaxiServerStub, then checks
 * that BundlesHistoryActivity lists it and shows its orders. The setup signs in by API, turns on
 * the feature through the clients table, selects the first vtm group, city and work type, loads
 * crew types and cars, and creates the order. The server's bundle step timings are shortened so
 * the bundle moves through its steps during the sleep. Repository state is cleared before the
 * screen opens and again in stopServer.
 */
package com.zenrenix.taxophone.ui.renvino;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupLoader;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import api.PaymentApiClient;
import app.jaldato.JaldaToRepository;
import city.CityRepository;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import harness.AppDriver;
import preferences.PreferenceStore;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** The bundle history: its title, a cancelled bundle listed, and opened with its orders. */
@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryScreenTest {
    private static final String PHONE = "79005554466";

    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        JaldaToRepository.getInstance().reset();
        JaldaToRepository.getInstance().clearBundle();
        TaxiServerStub.stop();
    }

    @Test
    public void listsACancelledBundleAndOpensIt() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Every bundle step gets a timing of 1L, so the steps can all pass within the 6000 ms
        // sleep below.
        Map<String, Object> timing = server.table("bundle_timing");
        for (String step : new String[] {"confirm", "assign", "drive", "start", "work"}) {
            timing.put(step, 1L);
        }
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        String token = answer.getAsJsonObject("data").get("token").getAsString();
        ConfigManager.getInstance().setAuthToken(token);
        // loadClient runs before and after can_use_jalda_to is set: the row is edited after the
        // first load, and the second load picks up the flag.
        ClientManager.getInstance().loadClient().blockingGet();
        Map<String, JsonArray> clients = server.table("clients");
        clients.get(PHONE).get(0).getAsJsonObject().addProperty("can_use_jalda_to", true);
        ClientManager.getInstance().loadClient().blockingGet();
        PreferenceStore.setString("PreferdeCrewGroupType", "-1");
        VtmInfo vtm = VtmGroupLoader.loadVtmGroupInfo().getVtmList().get(0);
        CityRepository.getInstance().setCurrentVtm(vtm);
        CityRepository.getInstance().setCurrentCity(vtm.getCities().get(0));
        JaldaToRepository repository = JaldaToRepository.getInstance();
        // getWorkTypes is consumed untyped here; its first item is cast to WorkType and given a
        // duration of 2 before it is selected.
        WorkType work = (WorkType) ((List<?>) repository.getWorkTypes().blockingGet()).get(0);
        work.setDuration(2);
        repository.setSelectedWorkType(work);
        CrewTypeManager.getInstance().loadCrewTypes().blockingGet();
        // Crew types, then cars, then the order: each blockingGet finishes before the next call,
        // so the calls run in sequence.
        repository.fetchCarsForOrder().blockingGet();
        repository.createOrder().blockingGet();
        // The sleep lets the server's steps advance in real time. reset and clearBundle then drop
        // the repository's current bundle, so the screen starts without one.
        Thread.sleep(6000);
        repository.reset();
        repository.clearBundle();

        AppDriver driver = new AppDriver();
        driver.start(BundlesHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), BundlesHistoryActivity.class));
        driver.wait(2000);
        // Waits for the work type's name in the list, then also checks for the screen's title
        // string.
        driver.waitFor(() -> driver.texts().contains("Tow truck"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Tow truck"));
        assertTrue(driver.texts().toString(), driver.texts().contains(driver.current().getString(com.zenrenix.taxophone.R.string.renvino_menu_title)));

        // Opening row 0 shows the bundle's orders, recognised by the text T110TT from the server's
        // data.
        driver.step("item:bundles_history_list=0");
        driver.wait(2000);
        driver.waitFor(() -> driver.texts().contains("T110TT"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("T110TT"));
    }
}
