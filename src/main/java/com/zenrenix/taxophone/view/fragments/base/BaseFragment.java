/*
 * Abstract base fragment that adds an over-scroll helper on top of NestedFragmentsFragment.
 */
package com.zenrenix.taxophone.view.fragments.base;

import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;

public abstract class BaseFragment extends NestedFragmentsFragment {

    @Keep
    public BaseFragment() { }

    /**
     * Only API 31 and above gets OVER_SCROLL_ALWAYS; older versions turn over-scroll off.
     */
    protected void applyOverScrollMode(View view) {
        if(Build.VERSION.SDK_INT > 30) {
            view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

}
