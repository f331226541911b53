package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The main screen's menu button opens its side menu, whose entries open the settings and About. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuViewTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void opensTheSettingsAndAboutFromTheMainScreen() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:4000");
        driver.step("tapText:Not now");
        assertEquals(MainActivity.class, driver.current().getClass());

        // The drawer slides open as frames are drawn; its opening starts at the tap.
        DrawerLayout drawer = (DrawerLayout) driver.view("side_menu_settings").getParent().getParent();
        int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        driver.step("tap:main_side_menu_button");
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        driver.step("tap:side_menu_settings");
        assertEquals(SettingsActivity.class, driver.current().getClass());
        driver.step("back");
        driver.step("tap:side_menu_about");
        assertEquals(AboutActivity.class, driver.current().getClass());
    }
}
