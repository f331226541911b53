/*
 * Contract for the sharing screen's view: it registers the share click handler, loads an icon for
 * an Action, fills four text lines, and enables or labels the action with a callback.
 */
package app.sharing;

import android.widget.ImageView;

import callbacks.Callback;

import actions.Action;

public interface SharingView {

    void setShareClickHandler(Callback handler);

    void loadIcon(ImageView view, Action action);

    void setFirstLineValue(String str);

    void setSecondLineValue(String str);

    void setThirdLineValue(String str);

    void setFourLineValue(String str);

    void setActionEnabled(boolean enabled, Callback shareFunction);

    void setActionLine(String str, Callback shareFunction);
}
