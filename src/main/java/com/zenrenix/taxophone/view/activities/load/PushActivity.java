package com.zenrenix.taxophone.view.activities.load;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/**
 * Opened from a notification: starts the app with the push's data and closes.
 */
public class PushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<?, ?> extras = (Map<?, ?>) getIntent().getSerializableExtra("com.zenrenix.taxophone.push_extra");
        InitialActivity.launchWithPush(this, extras);
        finish();
    }
}
