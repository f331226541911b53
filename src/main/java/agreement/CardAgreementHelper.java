package agreement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether a card can be linked through SberPay by deep link: an app on the device (the
 * bank's) must open SberPay links.
 */
public class CardAgreementHelper {

    /** The scheme of the SberPay deep links the bank's app opens. */
    private static final String SBERPAY_URI = "sberpay://invoicing/v2";

    public boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SBERPAY_URI));
        return intent.resolveActivity(manager) != null;
    }
}
