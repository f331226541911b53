package com.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.FragmentManager;

/**
 * Screens that host fragments: back first pops the fragment back stack.
 */
public abstract class FragmentsActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            manager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
