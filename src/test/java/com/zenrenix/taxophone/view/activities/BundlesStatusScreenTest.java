package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupLoader;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomPlaceholderView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import api.PaymentApiClient;
import app.jaldato.JaldaToRepository;
import city.CityRepository;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import harness.AppDriver;
import orders.OrderManager2;
import payment.PaymentManager;
import preferences.PreferenceStore;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** The bundle status screen: a made bundle followed once its vehicle is assigned, then cancelled; or at work, the driver called and the order finished. */
@RunWith(RobolectricTestRunner.class)
public class BundlesStatusScreenTest {
    private static final String PHONE = "79005554477";

    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        JaldaToRepository.getInstance().reset();
        JaldaToRepository.getInstance().clearBundle();
        // The order being made (its start time) outlives the test in this class's other tests.
        OrderManager2.getInstance().resetOrder();
        TaxiServerStub.stop();
    }

    @Test
    public void followsTheBundleAndCancelsIt() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("bundle_timing");
        timing.put("confirm", 0L);
        timing.put("assign", 0L);
        AppDriver driver = new AppDriver();
        openMadeBundle(driver);
        driver.waitFor(() -> driver.texts().contains("T110TT"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("T110TT"));

        driver.step("tap:order_button_clickable_back");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.wait(1500);
        driver.waitFor(() -> "aborted".equals(server.<JsonObject>table("bundle_orders").values().iterator().next().get("state").getAsString()), 15000);
        Map<String, JsonObject> orders = server.table("bundle_orders");
        assertEquals("aborted", orders.values().iterator().next().get("state").getAsString());
    }

    /** At work (client_inside) the screen offers the call and the finish: the driver is asked to call back, the order ends done. */
    @Test
    public void callsTheDriverAndFinishesTheOrderAtWork() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        AppDriver driver = new AppDriver();
        for (String step : "confirm;assign;drive;start".split(";")) {
            driver.step("server:bundle_timing." + step + "=0");
        }
        openMadeBundle(driver);
        driver.waitFor(() -> driver.texts().contains("Finish"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Finish"));

        driver.step("tap:driver_call_button/order_button_clickable_back");
        driver.wait(1000);
        Map<String, JsonObject> orders = server.table("bundle_orders");
        JsonObject order = orders.values().iterator().next();
        driver.waitFor(() -> order.has("_callbacks") && order.get("_callbacks").getAsInt() == 1, 15000);
        assertEquals(1, order.get("_callbacks").getAsInt());
        driver.step("tap:back_history_button/order_button_clickable_back");
        driver.wait(2000);
        driver.waitFor(() -> "finished".equals(order.get("state").getAsString()) && driver.texts().contains("Work done"), 15000);
        assertEquals("finished", order.get("state").getAsString());
        assertTrue(driver.texts().toString(), driver.texts().contains("Work done"));
    }

    /** Signs in a client who may use special transport, makes a bundle as the main screen does and opens its status screen. */
    private static void openMadeBundle(AppDriver driver) throws Exception {
        TaxiServerStub server = TaxiServerStub.get();
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        ClientManager.getInstance().loadClient().blockingGet();
        Map<String, JsonArray> clients = server.table("clients");
        clients.get(PHONE).get(0).getAsJsonObject().addProperty("can_use_jalda_to", true);
        ClientManager.getInstance().loadClient().blockingGet();
        // The settings (with the crew cookie calls to the driver go with), as the start-up loads them.
        ConfigManager.getInstance().loadSettings().blockingGet();
        // The payment setup, as the start-up loads it with the accounts (the main screen shows its money).
        PaymentManager.getInstance().updatePaymentSettings(ClientManager.getInstance().loadList().blockingGet()).blockingAwait();
        PreferenceStore.setString("PreferdeCrewGroupType", "-1");
        VtmInfo vtm = VtmGroupLoader.loadVtmGroupInfo().getVtmList().get(0);
        CityRepository.getInstance().setCurrentVtm(vtm);
        CityRepository.getInstance().setCurrentCity(vtm.getCities().get(0));
        JaldaToRepository repository = JaldaToRepository.getInstance();
        WorkType work = (WorkType) ((List<?>) repository.getWorkTypes().blockingGet()).get(0);
        work.setDuration(2);
        repository.setSelectedWorkType(work);
        CrewTypeManager.getInstance().loadCrewTypes().blockingGet();
        repository.fetchCarsForOrder().blockingGet();
        // As the main screen does once the bundle is made: its map loaded, the status screen opened.
        repository.createOrder().blockingGet();
        repository.fetchBundleMap().blockingGet();
        repository.setActive(true);

        driver.start(BundlesStatusActivity.class, new Intent(RuntimeEnvironment.getApplication(), BundlesStatusActivity.class));
        driver.wait(1500);
    }

    /** The placeholder given the history type pulses on the history button's place. */
    @Test
    public void historyPlaceholderPulses() {
        JaldaToBottomPlaceholderView placeholder = new JaldaToBottomPlaceholderView(RuntimeEnvironment.getApplication());
        placeholder.setDisplayType(JaldaToBottomView.DisplayType.HISTORY);
        View image = placeholder.findViewById(R.id.back_history_button_placeholder).findViewById(R.id.order_button_image);
        assertTrue(image.getTag(R.id.tag_placeholder_pulse) instanceof ValueAnimator);
    }
}
