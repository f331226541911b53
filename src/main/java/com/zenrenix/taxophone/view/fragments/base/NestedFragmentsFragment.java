package com.zenrenix.taxophone.view.fragments.base;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment that may hold fragments of its own: results of activities and permission requests
 * that reach it are handed on to its child fragments, which started them.
 */
public abstract class NestedFragmentsFragment extends Fragment {

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null && child.isAdded()) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null && child.isAdded()) {
                child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
