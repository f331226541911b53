/*
 * A ScrollView around a vertical list that showLanguages rebuilds from scratch on each call. Each
 * row shows the language's display name from SelectLangState, is tagged with the language value
 * and reports that value through the callback. The row matching the current language given at
 * construction is bold. bindTopBar sets the title and back button and passes back clicks to the
 * given action, doing nothing if that action is null.
 */
package com.zenrenix.taxophone.ui.select_lang;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import actions.Action;
import callbacks.BooleanCallback;
import selectlang.SelectLangView;

/**
 * The language list: one row a language, named in itself; the language in use is bold.
 */
public class SelectLangLayout extends ScrollView implements SelectLangView {
    private final LinearLayout list;
    private final String current;

    public SelectLangLayout(Context context, String current) {
        super(context);
        this.current = current;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void showLanguages(List languages, BooleanCallback callback) {
        // Old rows are removed, so calling this again replaces the list instead of adding to it.
        list.removeAllViews();
        // 16 dp converted to pixels for this screen's density; each row gets this padding on all
        // four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (Object item : languages) {
            // Each item is cast to String, so the list must hold only language strings.
            String language = (String) item;
            TextView row = new TextView(getContext());
            row.setText(SelectLangState.displayName(language));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            row.setPadding(padding, padding, padding, padding);
            // Bold only for an exact string match with the current language.
            row.setTypeface(null, language.equals(current) ? Typeface.BOLD : Typeface.NORMAL);
            row.setTag(language);
            // The click passes the row's own language value, captured for each row, to the
            // callback.
            row.setOnClickListener(v -> callback.invoke(language));
            list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void bindTopBar(TopBarView topBar, Action onBackClicked) {
        topBar.setTitle(getContext().getString(R.string.select_lang_title));
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setClickListener(v -> {
            if (onBackClicked != null) {
                onBackClicked.call();
            }
        });
        topBar.onContentReady();
    }
}
