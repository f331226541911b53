/*
 * Builds an EntranceApartmentCommentView in a bare AppCompatActivity for a pickup address set on
 * OrderManager2. Every listener callback is recorded by name. The test checks that making the view
 * ready with finish events allowed fires none of them, including a close request.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import orders.OrderManager2;

/** The entrance, apartment and comment editor of the pickup address. */
@RunWith(RobolectricTestRunner.class)
public class EntranceApartmentCommentViewTest {

    @Test
    public void openingTheEditorDoesNotAskToClose() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // The departure address is set on the OrderManager2 instance before the view is built. No
        // server is started here, so nothing is stopped afterwards.
        OrderManager2.getInstance().setDepartureAddress(new AddressBeforeCreating("Tverskaya 1"));

        EntranceApartmentCommentView view = new EntranceApartmentCommentView(activity);
        activity.setContentView(view);
        List<String> events = new ArrayList<>();
        view.setListener(new EntranceApartmentCommentView.EntranceApartmentListener() {
            @Override
            public void onAddressSelected() {
                events.add("selected");
            }

            @Override
            public void onCloseRequested() {
                events.add("close");
            }

            @Override
            public void onEntranceNeeded() {
                events.add("entrance");
            }

            @Override
            public boolean isEntranceRequired() {
                return false;
            }
        });
        // Finish events are allowed before onContentReady, so a close request made on opening
        // would reach the list.
        view.setCanSendFinishViewEvent(true);
        view.onContentReady();

        // An empty list means no callback fired at all, not only no close.
        assertEquals(new ArrayList<String>(), events);
    }
}
