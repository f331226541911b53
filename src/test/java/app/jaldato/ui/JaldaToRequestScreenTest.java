package app.jaldato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import api.PaymentApiClient;
import app.jaldato.JaldaToRepository;
import client.ClientManager;
import config.ConfigManager;
import events.OrderEvent;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** A special transport bundle requested on the main screen's menu and followed on its status screen. */
@RunWith(RobolectricTestRunner.class)
public class JaldaToRequestScreenTest {
    private static final String PHONE = "79005554433";

    @After
    public void stopServer() {
        JaldaToRepository.getInstance().reset();
        JaldaToRepository.getInstance().clearBundle();
        TaxiServerStub.stop();
    }

    /** Signs in as AuthPresenter does after endAuth; the stand-in's client may order bundles. */
    private static void signIn(TaxiServerStub server) throws Exception {
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        ClientManager.getInstance().loadClient().blockingGet();
        Map<String, JsonArray> clients = server.table("clients");
        clients.get(PHONE).get(0).getAsJsonObject().addProperty("can_use_jalda_to", true);
        ClientManager.getInstance().loadClient().blockingGet();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void requestedBundleOpensItsStatusScreen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        signIn(server);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(7000);
        assertEquals(MainActivity.class, driver.current().getClass());
        JaldaToRepository repository = JaldaToRepository.getInstance();
        MainMenuView2 menu = find(driver.current().getWindow().getDecorView(), MainMenuView2.class);
        // The menu's special transport button turns the order into a bundle.
        menu.prepareJaldaTo();
        driver.wait(2000);
        assertTrue(repository.isActive());

        // Without a kind of work no vehicles are offered, so nothing is made.
        menu.open(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        driver.wait(1000);
        JaldaToRequestView request = find(menu, JaldaToRequestView.class);
        assertEquals(R.string.special_transport_request_type_not_selected, request.getValidationErrorRes());
        menu.openCarsRequest();
        driver.wait(2000);
        assertTrue(server.<JsonObject>table("bundles").isEmpty());
        assertEquals(MainActivity.class, driver.current().getClass());

        List<?> types = (List<?>) repository.getWorkTypes().blockingGet();
        WorkType work = (WorkType) types.get(0);
        repository.setSelectedWorkType(work);
        menu.open(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        driver.wait(2000);
        request = find(menu, JaldaToRequestView.class);
        ((EditText) request.findViewById(R.id.duration)).setText("3");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        request.onDateSelected(tomorrow.getTime());
        driver.wait(2000);
        assertEquals(work.getName(), ((TextView) request.findViewById(R.id.work_type_hint)).getText().toString());
        assertEquals(3, work.getDuration());
        assertFalse(repository.getCurrentBundle().getTransportItems().isEmpty());

        menu.openCarsRequest();
        driver.wait(4000);
        assertEquals(BundlesStatusActivity.class, driver.current().getClass());
        Map<String, JsonObject> bundles = server.table("bundles");
        assertEquals(1, bundles.size());
        assertEquals(3, bundles.values().iterator().next().get("duration").getAsInt());
    }
}
