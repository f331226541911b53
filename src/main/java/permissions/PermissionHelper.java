package permissions;

import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.rxjava3.core.Observable;

/** Asks for runtime permissions on behalf of a screen and reports the answers. */
public class PermissionHelper {
    private final RxPermissions rxPermissions;

    public PermissionHelper(FragmentActivity activity) {
        rxPermissions = new RxPermissions(activity);
    }

    /** One result per permission, in the order given. */
    public Observable<PermissionResult> requestEach(String... permissions) {
        return rxPermissions.requestEach(permissions)
                .map(p -> new PermissionResult(p.name, p.granted, p.shouldShowRequestPermissionRationale));
    }

    /** True once when all are granted, else false. */
    public Observable<Boolean> request(String... permissions) {
        return rxPermissions.request(permissions);
    }
}
