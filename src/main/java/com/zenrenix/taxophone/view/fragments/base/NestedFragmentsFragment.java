package com.zenrenix.taxophone.view.fragments.base;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment that may hold child fragments: results of activities started from the screen reach
 * the children as well, since the framework delivers them to the top-level fragment only.
 */
public abstract class NestedFragmentsFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null && child.isAdded()) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
