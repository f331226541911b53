package modules;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;

import ui.pin.PinCodeView;
import ui.pin.PinPresenter;
import ui.pin.PinView2;
import ui.pin.Presenter;

/**
 * Provides the PIN screen's presenter and view, both bound to the activity.
 */
public class PinCodeModule {
    private final PinCodeActivity activity;

    public PinCodeModule(PinCodeActivity activity) {
        this.activity = activity;
    }

    public Presenter<PinView2> providePresenter() {
        return new PinPresenter(activity);
    }

    public PinView2 provideView() {
        return new PinCodeView(activity);
    }
}
