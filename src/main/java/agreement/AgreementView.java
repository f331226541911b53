/*
 * Shows the agreement as styled text inside a scroll view and sets up the shared top bar for this
 * screen. The constructor builds the single child text view, the presenter later feeds it HTML
 * through showAgreement, and the host wires the back action through setupTopBar.
 */
package agreement;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;

/**
 * The agreement screen's content: the agreement's text (HTML allowed), scrolled, under the top bar.
 */
public class AgreementView extends ScrollView {
    private final TextView textView;

    public AgreementView(Context context) {
        super(context);
        textView = new TextView(context);
        // Converts 16 dp to pixels for the current density, for example 32 px at density 2.0, and
        // uses it on all four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        // Full width and the height of its text, so the scroll view scrolls once the text is
        // taller than the screen.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setupTopBar(TopBarView topBarView, Action onBack) {
        topBarView.setTitle(getContext().getString(com.zenrenix.taxophone.R.string.agreement_title));
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(v -> {
            // A null back action leaves the bar's click doing nothing.
            if (onBack != null) {
                onBack.call();
            }
        });
        topBarView.onContentReady();
    }

    public void showAgreement(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
