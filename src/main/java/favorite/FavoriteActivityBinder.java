/*
 * Static setters that write a presenter and a view straight into a FavoriteActivity's fields,
 * replacing earlier values without null checks; they can be called in either order.
 */
package favorite;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesContract;

abstract public class FavoriteActivityBinder {

    public static void setFavoritePresenter(FavoriteActivity favoriteActivity, FavoriteAddressesContract favoriteAddressesPresenter) {
        favoriteActivity.presenter = favoriteAddressesPresenter;
    }

    public static void setFavoriteView(FavoriteActivity favoriteActivity, FavoriteAddressView favoriteView) {
        favoriteActivity.view = favoriteView;
    }
}
