/*
 * Builds a CarInfoView in a bare AppCompatActivity for a crew the stub server has no photo for. It
 * checks that the refused photo request hides crew_info_wait_bar and leaves crew_info_image
 * showing.
 */
package com.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The car card of a special-transport vehicle: its photo is fetched from the server. */
@RunWith(RobolectricTestRunner.class)
public class CarInfoViewTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aPhotoThatFailsToLoadStopsTheWaitAndShowsTheGroupIcon() throws Exception {
        AppDriver.startServer();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set before setup, so views inflated in this activity use it.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // The server knows no crew 987: its photo request is refused.
        CrewInfo crew = new Gson().fromJson("{\"crew_id\":987,\"crew_group_id\":1}", CrewInfo.class);

        CarInfoView view = new CarInfoView(activity, null);
        activity.setContentView(view);
        view.setJaldaTo(true);
        view.setSelectedCrew(crew);
        view.onContentReady();
        View waitBar = view.findViewById(R.id.crew_info_wait_bar);
        // This driver starts no activity; it is used only so that waitFor runs the main looper,
        // letting the failed request's callback reach the view.
        AppDriver driver = new AppDriver();
        driver.waitFor(() -> waitBar.getVisibility() != View.VISIBLE, 5000);

        // GONE and not merely INVISIBLE: once the load has ended, the wait bar also takes no
        // space.
        assertEquals(View.GONE, waitBar.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.crew_info_image).getVisibility());
    }
}
