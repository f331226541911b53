/*
 * Holds three PIN step views and puts exactly one of them into a full-size frame container each
 * time updateView runs, choosing it from the stored display mode. setDisplayMode only records the
 * mode; nothing changes on screen until updateView, which onContentReady also calls. The title and
 * back flag are kept here and pushed to the shared top bar by applyTopBar whenever either changes
 * or a bar is attached, so they may be set before or after setupTopBar. The setup methods hand
 * their listeners straight to the matching child view.
 */
package ui.pin;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import app.pin.PinCodeInputView;
import app.pin.PinInfoView;
import app.pin.PinResetView;
import app.ui.base.OverscrollDisabledLayout;

/**
 * The PIN screen's content: the info page (intro or fingerprint offer), the PIN keypad or the
 * reset page, one at a time after the display mode.
 */
public class PinCodeView extends OverscrollDisabledLayout implements PinView2 {
    /**
     * Holds the one step view on show; setContainerView finds it through the id generated in the
     * constructor.
     */
    private final FrameLayout container;
    private final PinInfoView infoView;
    private final PinCodeInputView codeInputView;
    private final PinResetView resetView;
    /**
     * Starts at NONE, which updateView shows as the intro page.
     */
    private PinDisplayMode displayMode = PinDisplayMode.NONE;
    /**
     * Null until setupTopBar; until then applyTopBar does nothing, and the title and back flag
     * only wait in their fields.
     */
    private TopBarView topBarView;
    private String title = "";
    private boolean backEnabled;

    public PinCodeView(Context context) {
        super(context);
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The three step views are built once and reused; updateView only reconfigures them and
        // swaps which one the container holds.
        infoView = new PinInfoView(context);
        codeInputView = new PinCodeInputView(context);
        resetView = new PinResetView(context);
    }

    @Override
    public PinDisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public void setDisplayMode(PinDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        applyTopBar();
    }

    @Override
    public void setupTopBar(TopBarView topBarView, Action onBack) {
        this.topBarView = topBarView;
        // A null onBack leaves the bar clickable but makes taps do nothing.
        topBarView.setClickListener(v -> {
            if (onBack != null) {
                onBack.call();
            }
        });
        // Pushes a title or back flag that was set before this bar was attached.
        applyTopBar();
    }

    @Override
    public void setupPinInfoView(PinInfoView.InfoListener listener) {
        infoView.setListener(listener);
    }

    @Override
    public void setupCodeInputView(PinCodeInputView.PinListener listener) {
        codeInputView.setListener(listener);
    }

    @Override
    public void setupCodeResetView(PinResetView.ResetListener listener) {
        resetView.setListener(listener);
    }

    @Override
    public void updateView() {
        View shown;
        switch (displayMode) {
            case CODE_INPUT:
                // Every pass through CODE_INPUT puts the keypad in SET mode without fingerprint
                // and clears typed digits, so returning to this step starts from an empty PIN.
                codeInputView.setWorkMode(PinCodeInputView.WorkMode.SET);
                codeInputView.setCanUseFingerPrint(false);
                codeInputView.resetPin();
                codeInputView.onContentReady();
                shown = codeInputView;
                break;
            case FINGER_INFO:
                infoView.setMode(PinInfoView.InfoMode.ENROLL);
                infoView.onContentReady();
                shown = infoView;
                break;
            case CODE_RESET:
                // The reset page is shown as it is, without being reconfigured.
                shown = resetView;
                break;
            // NONE and any unlisted mode show the intro page.
            case NONE:
            case INTRO:
            default:
                infoView.setMode(PinInfoView.InfoMode.INTRO);
                infoView.onContentReady();
                shown = infoView;
                break;
        }
        // The container is only refilled when it does not already hold exactly the chosen view, so
        // repeated calls with the same mode just reconfigure it in place.
        if (container.getChildCount() != 1 || container.getChildAt(0) != shown) {
            setContainerView(container.getId(), shown);
        }
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        applyTopBar();
    }

    @Override
    public void showError(boolean hidden) {
        // Only the keypad gets the flag; the other step views are untouched.
        codeInputView.showError(hidden);
    }

    @Override
    protected void onContentReady() {
        updateView();
    }

    private void applyTopBar() {
        if (topBarView != null) {
            topBarView.setTitle(title);
            // The title row is hidden for a null or empty title, and the title starts empty, so
            // the bar shows none until setTitle.
            topBarView.setShouldShowTitle(title != null && !title.isEmpty());
            // Passes the back flag and its negation.
            topBarView.setBackButtonVisibility(backEnabled, !backEnabled);
            topBarView.onContentReady();
        }
    }
}
