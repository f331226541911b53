/*
 * Drives JaldaToRepository against a stub taxi server started by each test. A client signs in
 * through the payment API, the first city is chosen, a work type and vehicles are picked, a bundle
 * is created, and it is then read back through JaldaToManager and the server's tables. Other tests
 * check the refusals for a guest, for a client not allowed special transport and for a create with
 * nothing chosen, and how bundles with null fields are read. Teardown clears the token and the
 * shared repository singleton and stops the server.
 */
package app.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.OrderBundleDeserializer;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import city.CityRepository;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupLoader;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import crewtypes.CrewTypeManager;

import preferences.PreferenceStore;

import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** A special transport bundle made through the app's repository, and its orders read back. */
@RunWith(RobolectricTestRunner.class)
public class JaldaToRepositoryTest {
    /**
     * Used both for sign-in and as the key of the client's row in the stub's clients table.
     */
    private static final String PHONE = "79005554433";

    @After
    public void stopServer() {
        // Clearing the token lets the next test start as a guest, as the guest refusal test
        // expects.
        ConfigManager.getInstance().setAuthToken(null);
        JaldaToRepository.getInstance().reset();
        JaldaToRepository.getInstance().clearBundle();
        TaxiServerStub.stop();
    }

    private static void signIn(TaxiServerStub server, boolean allowed) throws Exception {
        PaymentApiClient.getApi().startAuth(PHONE);
        // Sign-in is finished with the code the stub's auth area issued for this phone, and the
        // token is read from data.token of the answer.
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        ClientManager.getInstance().loadClient().blockingGet();
        Map<String, JsonArray> clients = server.table("clients");
        // The flag is written into the client's row after the first load, and the client is loaded
        // again so the app reads the changed value.
        clients.get(PHONE).get(0).getAsJsonObject().addProperty("can_use_jalda_to", allowed);
        ClientManager.getInstance().loadClient().blockingGet();
    }

    /** The service's first city is chosen; the repository is returned. */
    private static JaldaToRepository inFirstCity() throws Exception {
        // App bug worked around here: on a fresh install CrewTypeSelector.getPreferredCrewGroupType
        // throws a NullPointerException (PreferenceStore.getString gives null, not ""), so the
        // "nothing chosen" value it documents is stored first.
        PreferenceStore.setString("PreferdeCrewGroupType", "-1");
        // The first VtmInfo and its first city become current; both lists must be non-empty or
        // get(0) throws.
        VtmInfo vtm = VtmGroupLoader.loadVtmGroupInfo().getVtmList().get(0);
        CityRepository.getInstance().setCurrentVtm(vtm);
        CityRepository.getInstance().setCurrentCity(vtm.getCities().get(0));
        return JaldaToRepository.getInstance();
    }

    private static String errorOf(io.reactivex.rxjava3.core.Single<?> single) {
        try {
            single.blockingGet();
        } catch (RuntimeException e) {
            // Returns the cause's message when there is one, otherwise the exception's own
            // message.
            return e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        }
        // A Single that succeeds fails the test; the return after it is never reached, since fail
        // throws.
        fail("no error");
        return null;
    }

    @Test
    public void createsABundleWhoseOrdersCanBeRead() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn(server, true);
        JaldaToRepository repository = inFirstCity();

        List<?> types = (List<?>) repository.getWorkTypes().blockingGet();
        assertFalse(types.isEmpty());
        WorkType work = (WorkType) types.get(0);
        work.setDuration(2);
        repository.setSelectedWorkType(work);
        // fetchCarsForOrder runs both before and after the crew types are loaded; only after the
        // second run does the test require the bundle to hold transport items.
        repository.fetchCarsForOrder().blockingGet();
        CrewTypeManager.getInstance().loadCrewTypes().blockingGet();
        repository.fetchCarsForOrder().blockingGet();
        assertFalse(repository.getCurrentBundle().getTransportItems().isEmpty());
        CreateOrderBundleResponse created = (CreateOrderBundleResponse) repository.createOrder().blockingGet();

        assertTrue(created.isResultSuccess());
        long bundleId = created.getOrderBundleId();
        // The repository keeps the id of the bundle it created, and it must equal the id in the
        // server's answer.
        assertEquals(bundleId, repository.getOrderBundleId());
        String token = ConfigManager.getInstance().getAuthToken();
        // Orders are read with a new JaldaToManager and the stored token, apart from the
        // repository.
        List<JaldaToOrder> orders = new JaldaToManager().getOrders(bundleId, token, "");
        assertFalse(orders.isEmpty());
        // Exactly one bundle has reached the stub's table.
        assertEquals(1, server.<JsonObject>table("bundles").size());
    }

    @Test
    public void refusesAGuestAndAClientWithoutSpecialTransport() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        JaldaToRepository repository = JaldaToRepository.getInstance();
        // With no token, create is refused as unauthorized before any sign-in.
        assertEquals("authorized users only", errorOf(repository.createOrder()));

        signIn(server, false);
        // With can_use_jalda_to false, both create and fetchBundleMap are refused, and the bundles
        // table stays empty.
        assertEquals("access restricted", errorOf(repository.createOrder()));
        assertEquals("access restricted", errorOf(repository.fetchBundleMap()));
        assertTrue(server.<JsonObject>table("bundles").isEmpty());
    }

    @Test
    public void refusesToCreateWithoutChosenVehicles() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn(server, true);
        // The client is signed in and allowed, but no city, work type or vehicles were chosen, so
        // create is refused with a parameter error and nothing is stored.
        assertEquals("parameter error", errorOf(JaldaToRepository.getInstance().createOrder()));
        assertTrue(server.<JsonObject>table("bundles").isEmpty());
    }

    @Test
    public void readsABundleWithNullMembers() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn(server, true);
        JaldaToRepository repository = inFirstCity();
        WorkType work = (WorkType) ((List<?>) repository.getWorkTypes().blockingGet()).get(0);
        work.setDuration(2);
        repository.setSelectedWorkType(work);
        CrewTypeManager.getInstance().loadCrewTypes().blockingGet();
        repository.fetchCarsForOrder().blockingGet();
        repository.createOrder().blockingGet();
        // The one stored bundle is taken as the object held in the stub's table, so the edits
        // below change what the next reads get.
        JsonObject bundle = server.<JsonObject>table("bundles").values().iterator().next();
        String token = ConfigManager.getInstance().getAuthToken();

        // The optional start time sent as null leaves the bundle read, its start unset.
        bundle.add("start_time_iso8601", JsonNull.INSTANCE);
        List<OrderBundle> bundles = new JaldaToManager().getOrderBundles(token, "");
        assertEquals(1, bundles.size());
        assertEquals(bundle.get("id").getAsInt(), bundles.get(0).getId());
        // A null state reads as no state and leaves the bundle read.
        JsonObject stateless = bundle.deepCopy();
        stateless.add("state", JsonNull.INSTANCE);
        // The deserializer is called directly on a copy with a null context, so the shared bundle
        // keeps its state for the reads that follow.
        assertEquals(null, new OrderBundleDeserializer().deserialize(stateless, OrderBundle.class, null).getState());

        // A null comment makes the bundle, and the ended bundle in the history, a null entry.
        bundle.add("comment", JsonNull.INSTANCE);
        assertEquals(Collections.singletonList(null), new JaldaToManager().getOrderBundles(token, ""));
        // The start time is restored and _finish_ms is set to now, so the bundle counts as ended
        // and appears in the history read.
        bundle.addProperty("start_time_iso8601", "2026-12-15T10:00:00+03:00");
        bundle.addProperty("_finish_ms", System.currentTimeMillis());
        assertEquals(Collections.singletonList(null), new JaldaToManager().getBundlesHistory(0, token, ""));
    }
}
