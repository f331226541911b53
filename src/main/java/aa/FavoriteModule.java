package aa;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesContract;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter;

import favorite.FavoriteAddressView;
import favorite.FavoriteAddressView2;

/**
 * Makes the favourite addresses screen's presenter and view for its activity. The presenter
 * fills its own services when it is made.
 */
public class FavoriteModule {

    private final FavoriteActivity activity;

    public FavoriteModule(FavoriteActivity activity) {
        this.activity = activity;
    }

    public FavoriteAddressesContract providePresenter() {
        return new FavoriteAddressesPresenter(activity);
    }

    public FavoriteAddressView provideView() {
        return new FavoriteAddressView2(activity);
    }
}
