package harness;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity.finishActivity(requestCode), which Robolectric leaves undone: the request is kept, and
 * AppDriver closes the screen the activity started for that request, as a device does.
 */
@Implements(Activity.class)
public class ShadowSubActivityActivity extends ShadowActivity {
    private final List<Integer> finishedRequests = new ArrayList<>();

    @RealObject
    private Activity realActivity;

    @Implementation
    protected void finishActivity(int requestCode) {
        finishedRequests.add(requestCode);
    }

    /** Whether the activity finished its child of that request since asked last. */
    boolean takeFinishedRequest(int requestCode) {
        return finishedRequests.remove(Integer.valueOf(requestCode));
    }
}
