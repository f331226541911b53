package ui.pin;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import app.pin.PinCodeInputView;
import app.pin.PinInfoView;
import app.pin.PinResetView;

/**
 * The PIN screen's view: shows the step of its display mode.
 */
public interface PinView2 {

    PinDisplayMode getDisplayMode();

    void setDisplayMode(PinDisplayMode displayMode);

    String getTitle();

    void setTitle(String title);

    void setupTopBar(TopBarView topBarView, Action onBack);

    void setupPinInfoView(PinInfoView.InfoListener listener);

    void setupCodeInputView(PinCodeInputView.PinListener listener);

    void setupCodeResetView(PinResetView.ResetListener listener);

    /** Shows the step of the current display mode. */
    void updateView();

    void setBackEnabled(boolean enabled);

    /** true hides the input error, false shows it; the digits typed are cleared either way. */
    void showError(boolean hidden);
}
