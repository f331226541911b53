/*
 * Exercises VelvaDexManager against the stub taxi server that AppDriver starts. Each test starts
 * the server and, except the last, signs in for a token. It then puts a create request on the
 * singleton manager and waits on its async call with blockingGet. A taken report must clear the
 * pending request and add one row to the server's road_events table. A refused or unsigned send
 * must keep the request and leave the table empty.
 */
package velvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** Road events: their kinds loaded, and a report sent, kept until the server takes it. */
@RunWith(RobolectricTestRunner.class)
public class VelvaDexManagerTest {
    private static final String PHONE = "79007778899";

    @After
    public void stopServer() {
        // The manager and ConfigManager are singletons that outlive each test, so the token and
        // the pending request are cleared here; otherwise one test's sign-in or leftover report
        // would change the next test's result.
        ConfigManager.getInstance().setAuthToken(null);
        VelvaDexManager.getInstance().setCreateRequest(null);
        TaxiServerStub.stop();
    }

    /**
     * The stub issues a code for PHONE on startAuth, AuthArea.issuedCode reads it back, and
     * endAuth trades it for a token found under data.token of the answer, which is then stored in
     * ConfigManager.
     */
    private static void signIn() throws Exception {
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
    }

    @Test
    public void loadsTheKindsAndReportsAnEvent() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        VelvaDexManager manager = VelvaDexManager.getInstance();

        // The element type is not used here, so the list is cast to List<?> only to count it; the
        // stub serves four kinds, and kind 2 is named Road works.
        List<?> types = (List<?>) manager.loadRoadEventTypesAsync().blockingGet();
        assertEquals(4, types.size());
        assertEquals("Road works", manager.findRoadEventType(2).getName());

        manager.setCreateRequest(new RoadEventCreateRequest(2, 55.75, 37.61, "a pit"));
        assertEquals(Boolean.TRUE, manager.sendCreateRequestAsync().blockingGet());

        // Once the server takes the report, the pending request is gone and the table holds
        // exactly one event, carrying type_id 2 and the comment that was sent.
        assertNull(manager.getCreateRequest());
        Map<String, JsonObject> events = server.table("road_events");
        assertEquals(1, events.size());
        JsonObject event = events.values().iterator().next();
        assertEquals(2, event.get("type_id").getAsInt());
        assertEquals("a pit", event.get("comment").getAsString());
    }

    @Test
    public void keepsAReportTheServerRefuses() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        VelvaDexManager manager = VelvaDexManager.getInstance();
        // Kind 99 is not one of the server's kinds, so the send must fail: blockingGet rethrows it
        // as a RuntimeException whose message names the missing type.
        RoadEventCreateRequest unknownKind = new RoadEventCreateRequest(99, 55.75, 37.61, "");
        manager.setCreateRequest(unknownKind);
        try {
            manager.sendCreateRequestAsync().blockingGet();
            fail("an event of an unknown kind was taken");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("no such road event type"));
        }
        // The refused request stays pending as the very same object, so it can be sent again, and
        // nothing was stored.
        assertEquals(unknownKind, manager.getCreateRequest());
        assertTrue(server.<JsonObject>table("road_events").isEmpty());
    }

    @Test
    public void sendsNothingWithoutASignIn() throws Exception {
        // signIn is not called, and the @After reset clears any token left by another test, so the
        // send has no session and must fail.
        TaxiServerStub server = AppDriver.startServer();
        VelvaDexManager manager = VelvaDexManager.getInstance();
        manager.setCreateRequest(new RoadEventCreateRequest(1, 55.75, 37.61, ""));
        try {
            manager.sendCreateRequestAsync().blockingGet();
            fail("an event was sent without a token");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("no server session"));
        }
        assertNotNull(manager.getCreateRequest());
        assertTrue(server.<JsonObject>table("road_events").isEmpty());
    }
}
