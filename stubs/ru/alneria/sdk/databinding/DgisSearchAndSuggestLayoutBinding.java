package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import ru.alneria.sdk.directory.SearchInputView;

/**
 * Stand-in for the outside map SDK ru.alneria.sdk (not served to this build): the view binding of
 * its search layout (dgis_search_and_suggest_layout).
 */
public final class DgisSearchAndSuggestLayoutBinding {
    private final LinearLayout root;
    public final SearchInputView dgisSearchInputView;
    public final RecyclerView dgisSearchResultsView;
    public final ProgressBar dgisSearchLoadingIndicator;
    public final View dgisSearchCloseButton;

    private DgisSearchAndSuggestLayoutBinding(LinearLayout root) {
        this.root = root;
        // A view that is not found leaves its field null here; generated view bindings throw a
        // NullPointerException naming the missing view id.
        dgisSearchInputView = root.findViewById(R.id.dgis_search_input_view);
        dgisSearchResultsView = root.findViewById(R.id.dgis_search_results_view);
        dgisSearchLoadingIndicator = root.findViewById(R.id.dgis_search_loading_indicator);
        dgisSearchCloseButton = root.findViewById(R.id.dgis_search_close_button);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static DgisSearchAndSuggestLayoutBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dgis_search_and_suggest_layout, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        return new DgisSearchAndSuggestLayoutBinding((LinearLayout) view);
    }
}
