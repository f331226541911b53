/*
 * Reports whether the device has fingerprint hardware, using the application context.
 */
package text;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class FingerprintUtils {

    public static boolean isFingerprintAvailable() {
        Context context = TaxophoneApplication.getApplication();
        // From API 28 the app must also hold the USE_BIOMETRIC permission; older versions check
        // only the hardware feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) &&
                    androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) ==
                            PackageManager.PERMISSION_GRANTED;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

}
