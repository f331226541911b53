package app.jaldato.ui;

import android.view.View;

import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

@RunWith(RobolectricTestRunner.class)
public class H10DebugTest {
    @After
    public void stop() { TaxiServerStub.stop(); }

    static void dump(AppDriver d) throws Exception {
        if (!(d.current() instanceof com.zenrenix.taxophone.view.activities.MainActivity)) { System.out.println("DBG on " + d.current() + " " + d.texts()); return; }
        View v = d.view("footer_button");
        View tabs = (View) v.getParent().getParent();
        java.lang.reflect.Field fl = MenuTabsAndButtonView.class.getDeclaredField("displayingType");
        fl.setAccessible(true);
        app.jaldato.JaldaToRepository r = app.jaldato.JaldaToRepository.getInstance();
        System.out.println("DBG step=" + fl.get(tabs) + " enabled=" + v.isEnabled() + " wt=" + (r.getSelectedWorkType() == null ? null : r.getSelectedWorkType().getName() + "/" + r.getSelectedWorkType().getDuration()) + " bundle=" + (r.getCurrentBundle() == null ? null : r.getCurrentBundle().getTransportItems().size()) + " comment=" + orders.OrderManager2.getInstance().getComment());
        System.out.println("DBG texts=" + d.texts());
    }

    @Test
    public void debug() throws Exception {
        AppDriver.startServer();
        AppDriver d = new AppDriver();
        d.launch();
        for (String s : "gps:55.7576,37.6134;server:app_settings.crew_switch_enabled=true;server:account_defaults.can_use_jalda_to=true;wait:4000;tapText:Not now;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234567;tap:auth_submit_button;wait:1500;code:auth_code_input=79001234567;tap:auth_submit_button;wait:1500;dialog:Anna;tap:auth_submit_button;wait:3000;start:com.zenrenix.taxophone.view.activities.load.InitialActivity;wait:5000;tapText:Special;wait:2000".split(";")) d.step(s);
        String flow = "tap:current_location_button_clickable;wait:6000;tap:work_type_hint_clickable;wait:2000;tapText:Truck crane;tap:footer_button;wait:2000"
            + ";tap:date_time_clickable_area;wait:500;date:+1 10:00;wait:2000;type:duration=3;wait:1000"
            + ";tap:work_attrs_hint_clickable;wait:1000;tapText:Boom length, m;wait:500;dialog:21;wait:500;tap:footer_button;wait:1000"
            + ";tap:comment_hint_clickable;wait:500;type:menu_comment=Gate 3;tap:footer_button;wait:1000;tap:footer_button;wait:2000"
            + ";type:duration=;wait:500;tap:footer_button;wait:2000;tap:footer_button;wait:4000";
        for (String s : flow.split(";")) { d.step(s); if (!s.startsWith("wait")) { d.step("wait:300"); dump(d); } }
        System.out.println("DBG bundles=" + TaxiServerStub.get().table("bundles"));
    }
}
