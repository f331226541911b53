/*
 * Checks that with card payment enabled in the payment config, the main menu pager adapter builds
 * a requirements view at position 0 and a main menu view at position 1, adding each page to the
 * container it is given.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.RequirementsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentstore.PaymentConfig;

/** The main menu pager with card payment on and no requirements: both of its pages show. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuPagerAdapter2Test {
    @After
    public void dropPaymentConfig() {
        // PaymentConfig is updated through a static call, so resetting it to null keeps the card
        // payment flag from reaching later tests that read the same config.
        PaymentConfig.update(null);
    }

    @Test
    public void thePaymentPageIsAddedBesideTheRequirementsPage() {
        JsonObject config = new JsonObject();
        config.addProperty("card_payment_disabled", false);
        PaymentConfig.update(config);
        // The views are inflated with the app theme wrapped around the application context. The
        // two null constructor arguments are passed as they stand.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        MainMenuPagerAdapter2 adapter = new MainMenuPagerAdapter2(context, null, null);
        FrameLayout container = new FrameLayout(context);

        assertTrue(adapter.instantiateItem(container, 0) instanceof RequirementsView);
        assertTrue(adapter.instantiateItem(container, 1) instanceof MainMenuView);
        // Each instantiateItem call adds its page to the container, so the two calls give two
        // children.
        assertEquals(2, container.getChildCount());
    }
}
