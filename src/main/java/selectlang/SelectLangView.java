/*
 * Language screen contract: show languages with a boolean callback, and bind a top bar with its
 * back action.
 */
package selectlang;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.BooleanCallback;

import java.util.List;

import actions.Action;

public interface SelectLangView {

	void showLanguages(List languages, BooleanCallback callback);

	void bindTopBar(TopBarView topBar, Action onBackClicked);
}
