/*
 * Launches the app signed in with the stub server running and dismisses the first prompt with Not
 * now. On MainActivity it taps the menu button and checks that the drawer starts to open. It then
 * taps each side_menu_ entry in turn, checks that AppDriver shows that entry's activity, and goes
 * back to MainActivity before the next.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** The main screen's menu button opens its side menu, each of whose entries opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuViewTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void eachEntryOpensItsScreenFromTheMainScreen() throws Exception {
        AppDriver.startServer();
        SignedIn.as("79001234567");
        AppDriver driver = new AppDriver();
        // The result of launch is not checked; the MainActivity assertion below fails if nothing
        // started.
        driver.launch();
        driver.step("wait:4000");
        // tapText retries for up to ten seconds while no view shows Not now, then taps the nearest
        // clickable ancestor of that text.
        driver.step("tapText:Not now");
        assertEquals(MainActivity.class, driver.current().getClass());

        // The drawer slides open as frames are drawn; its opening starts at the tap.
        DrawerLayout drawer = (DrawerLayout) driver.view("side_menu_settings").getParent().getParent().getParent().getParent();
        // The drawer is reached by climbing four parents from the settings entry. The one-element
        // array lets the listener below store the last state it was given.
        int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        driver.step("tap:main_side_menu_button");
        // AppDriver.start pauses the Choreographer, so frames come only as the looper clock moves.
        // The tap's step moves it too little for the drawer to finish, which leaves it SETTLING.
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        // Each pair is an id suffix after side_menu_ and the activity that entry must open, for
        // example settings with SettingsActivity.
        Object[][] entries = {
                {"orders_history", OrdersHistoryActivity.class}, {"favorites", FavoriteActivity.class},
                {"payment_methods", PaymentOptionsActivity.class}, {"family", FamilyActivity.class},
                {"bundles_history", BundlesHistoryActivity.class}, {"balance", BalanceDetailActivity.class},
                {"profile", UserInfoActivity.class}, {"news", NewsActivity.class},
                {"settings", SettingsActivity.class}, {"about", AboutActivity.class}};
        for (Object[] entry : entries) {
            driver.step("tap:side_menu_" + entry[0]);
            // step ends with settle, which builds the activity the tap asked for and pushes it, so
            // current() is already the new screen.
            assertEquals(entry[1], driver.current().getClass());
            // back calls onBackPressed, then settle drops the finished screen and restarts
            // MainActivity. The waitFor result is ignored, so a screen that stayed open is caught
            // by the next entry's step.
            driver.step("back");
            driver.waitFor(() -> driver.current() instanceof MainActivity, 10000);
        }
    }
}
