package modules;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.add_card.AddCardPresenter;

import addcard.AddCardView;

/**
 * Provides the add-card screen's presenter and view, both bound to the activity.
 */
public class AddCardModule {
    private final AddCardActivity activity;

    public AddCardModule(AddCardActivity activity) {
        this.activity = activity;
    }

    public AddCardPresenter providePresenter() {
        return new AddCardPresenter(activity);
    }

    public AddCardView provideView() {
        return new AddCardView(activity);
    }
}
