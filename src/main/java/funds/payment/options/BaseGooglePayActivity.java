/*
 * Makes the back button just finish the activity for every subclass.
 */
package funds.payment.options;

import com.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

public abstract class BaseGooglePayActivity extends GooglePayBaseActivity {
    @Override
    public void onBackPressed() {
        finish();
    }
}
