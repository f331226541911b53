/*
 * Static setters that attach the screen model and the view implementation to a
 * FundsFillingActivity's fields, overwriting whatever was set before.
 */
package funds.payment.options;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingScreen;

public abstract class FundsFillingInjector {
    public static void setFundsFillingModel(FundsFillingActivity activity, FundsFillingScreen present) {
        activity.fundsFillingScreen = present;
    }

    public static void setFundsFillingView(FundsFillingActivity activity, FundsFillingView present) {
        activity.fundsFillingView = present;
    }
}
