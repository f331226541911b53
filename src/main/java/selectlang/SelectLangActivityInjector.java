/*
 * Static setters that put a presenter and a listener into a SelectLangActivity's fields, so code
 * outside the activity can supply them.
 */
package selectlang;

import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter;

public abstract class SelectLangActivityInjector {

	public static void setPresenter(SelectLangActivity obj, SelectLangPresenter value) {
		obj.presenter = value;
	}

	public static void setListener(SelectLangActivity obj, SelectLangView value) {
		obj.listener = value;
	}

}
